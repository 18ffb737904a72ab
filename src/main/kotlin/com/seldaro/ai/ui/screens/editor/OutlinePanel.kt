/*
 * Loads the structure entries for one file path off the main thread, groups them by kind and shows
 * them as a scrollable list with a heading for each kind. OutlinePanel owns the loading state and
 * the group order. OutlineItem draws one entry and forwards a tap to onJumpToLine only when the
 * entry has a line number. All state is keyed on fullPath, so switching files clears the list and
 * shows the loading indicator until the new fetch returns.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Outline panel listing the symbols of the file at [fullPath], grouped by kind.
 * Tapping an item calls [onJumpToLine] with its line number.
 */
@Composable
fun OutlinePanel(
    fullPath: String,
    repository: AppDataRepository,
    onJumpToLine: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Keying remember on fullPath recreates both states when the path changes. The list starts
    // empty and isLoading starts true, so symbols from the previous file are never drawn for the
    // new one.
    var entries by remember(fullPath) { mutableStateOf<List<FileStructureEntry>>(emptyList()) }
    var isLoading by remember(fullPath) { mutableStateOf(true) }

    // LaunchedEffect cancels its previous coroutine when fullPath changes, so a slow fetch for an
    // old path cannot overwrite entries. The repository call runs on Dispatchers.Default, and the
    // assignment resumes on the composition's dispatcher.
    LaunchedEffect(fullPath) {
        isLoading = true
        entries = withContext(Dispatchers.Default) {
            repository.getFileStructure(fullPath)
        }
        isLoading = false
    }

    // Declarations first, then functions, then properties, then everything else
    val grouped = remember(entries) {
        // groupBy keeps kinds in the order they first appear, and sortedBy is stable, so kinds
        // with equal rank keep that order. For example, kinds [val, fun, class, fun] group as val,
        // fun, class and sort to class (0), fun (1), val (2). Ranking ignores case but grouping
        // does not, so "Fun" and "fun" form separate groups that both rank 1.
        entries.groupBy { it.kind }.entries.sortedBy {
            when (it.key.lowercase()) {
                "class", "abstract_class", "sealed_class", "data_class" -> 0
                "interface" -> 0
                "object", "companion_object" -> 0
                "enum" -> 0
                "fun", "function" -> 1
                "val", "var", "property" -> 2
                else -> 3
            }
        }
    }

    Column(
        modifier = modifier.background(colors.panel),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = AiSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.AccountTree,
                null,
                modifier = Modifier.size(12.dp),
                tint = colors.textTertiary,
            )
            Text(
                "OUTLINE",
                color = colors.textTertiary,
                style = AiTheme.type.overline,
            )
        }
        HorizontalDivider(color = colors.borderSubtle)

        // isLoading is checked before emptiness because entries is also empty during a fetch;
        // otherwise "No symbols" would flash before the data arrives.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LoadingState()
            }
            entries.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No symbols",
                    color = colors.textTertiary,
                    style = AiTheme.type.caption,
                )
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = AiSpacing.xs),
            ) {
                // Each group adds one header item followed by its entries to the same LazyColumn.
                // No keys are supplied, so items are identified by position.
                grouped.forEach { (kind, symbolList) ->
                    item {
                        // Underscores become spaces and only the first character is uppercased, so
                        // "data_class" shows as "Data class" and "companion_object" as "Companion
                        // object".
                        Text(
                            kind.replace("_", " ").replaceFirstChar { it.uppercaseChar() },
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = AiSpacing.xs),
                            color = colors.textTertiary,
                            style = AiTheme.type.overline,
                        )
                    }
                    items(symbolList) { entry ->
                        OutlineItem(entry = entry, onJumpToLine = onJumpToLine)
                    }
                }
            }
        }
    }
}

@Composable
private fun OutlineItem(
    entry: FileStructureEntry,
    onJumpToLine: (Int) -> Unit,
) {
    val colors = AiTheme.colors
    // The kind is matched case-insensitively with the same names the ranking uses. Objects and
    // enums share one icon, and any unlisted kind falls back to the code icon.
    val icon = when (entry.kind.lowercase()) {
        "class", "abstract_class", "sealed_class", "data_class" -> Icons.Default.Layers
        "interface" -> Icons.Default.Dns
        "fun", "function" -> Icons.Default.Functions
        "object", "companion_object" -> Icons.Default.FiberManualRecord
        "val", "var", "property" -> Icons.AutoMirrored.Filled.Label
        "enum" -> Icons.Default.FiberManualRecord
        else -> Icons.Default.Code
    }
    // Remembering the lambda keyed on entry and onJumpToLine hands seldaroPress the same instance
    // across recompositions until either changes. Entries without a line number stay pressable but
    // do nothing.
    val onClick: () -> Unit = remember(entry, onJumpToLine) {
        {
            entry.lineNumber?.let { onJumpToLine(it) }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .seldaroPress(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = entry.kind,
            modifier = Modifier.size(12.dp),
            tint = colors.accent,
        )
        // weight(1f) gives the name and signature all remaining width, which keeps the line number
        // pinned to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                entry.name,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AiTheme.type.caption,
            )
            // The signature is cut to 38 characters before layout, so a 50-character signature
            // shows its first 38 characters plus "…". maxLines and Ellipsis still clip it further
            // if that text is too wide.
            if (!entry.signature.isNullOrBlank()) {
                Text(
                    entry.signature.take(38) + if (entry.signature.length > 38) "…" else "",
                    color = colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AiTheme.type.codeSmall,
                )
            }
        }
        if (entry.lineNumber != null) {
            // Shown as a suffix such as ":12", and only when a line number exists, which matches
            // when the tap does anything.
            Text(
                ":${entry.lineNumber}",
                color = colors.textTertiary,
                style = AiTheme.type.codeSmall,
            )
        }
    }
}
