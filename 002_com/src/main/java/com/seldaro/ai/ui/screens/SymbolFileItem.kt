/*
 * Renders one row of a lazy file list as a composable item built from an index into items. A row
 * is highlighted when its file matches the shared selected path, and tapping it runs a
 * SymbolClickAction that receives the same selection, symbols and kind-filter state holders. That
 * lets the click and the surrounding screen work on one shared state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list and the shared state for every row, so each invoke call only needs the row index.
 */
internal class SymbolFileItem(
    private val items: List<FileListResult>,
    private val coroutineScope: CoroutineScope,
    private val repository: AppDataRepository,
    private val selectedFilePath: MutableState<String?>,
    private val symbols: MutableState<List<SymbolSearchResult>>,
    private val kindFilter: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items.size, otherwise the lookup throws.
        val file = items[index]
        // Selection is an equality test on fullPath, so rows sharing a fullPath highlight
        // together.
        val selected = file.fullPath == selectedFilePath.value

        // Click handler is rebuilt only when the file, scope or repository changes
        val action = remember(file, coroutineScope, repository) {
            // The state holders are not remember keys because they are fixed for this instance,
            // and the action receives the holders themselves rather than their current values.
            SymbolClickAction(
                file = file,
                selectedFilePath = selectedFilePath,
                coroutineScope = coroutineScope,
                repository = repository,
                symbols = symbols,
                kindFilter = kindFilter
            )
        }

        // Padding comes last in the chain, so the highlight and the press area cover the whole
        // row, padding included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                .seldaroPress(onClick = action)
                .padding(horizontal = AiSpacing.md, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Description, null, tint = AiTheme.colors.accent, modifier = Modifier.size(14.dp))
            // Weight lets the text column take the width left after the 14dp icon, which is what
            // lets the name ellipsize.
            Column(Modifier.weight(1f)) {
                // Only the last path segment is shown, e.g. "src/app/Main.kt" gives "Main.kt", and
                // a path with no slash is shown whole.
                Text(
                    text = file.relativePath.substringAfterLast('/'),
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The language badge appears only when language is non-null, tinted with its
                    // palette color at 14% alpha.
                    file.language?.let { lang ->
                        val langColor = AiPalette.language(lang)
                        Surface(shape = RoundedCornerShape(AiRadius.xs), color = langColor.copy(alpha = 0.14f)) {
                            LanguageLabel(lang = lang, color = langColor)
                        }
                    }
                    // The symbol count is shown whether or not a language badge is present.
                    Text(
                        text = "${file.symbolCount} symbols",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary
                    )
                }
            }
        }
    }
}
