/*
 * Private composables and lazy-list helpers for the symbol browser, all sharing the MutableState
 * holders the caller passes in. Directory menu entries write selectedDirectoryId. File rows write
 * selectedFilePath, reset kindFilter and load the clicked file's symbols through the repository on
 * the given coroutine scope. The kind label and kind menu count those symbols per kind, and symbol
 * rows pass each click to the caller's onSymbolClick. Because every helper reads and writes the
 * same holders, a change made in one shows up in the others on the next recomposition.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Private composables ───────────────────────────────────────────────────────

@Composable
private fun DirectoryAllLabel() {
    Text("All directories")
}

@Composable
private fun DirectoryItemLabel(dir: IndexedDirectory) {
    Text(dir.displayName)
}

// Directory dropdown: an entry that clears the selection, then one entry per indexed directory.
@Composable
private fun ColumnScope.DirectoryMenuItems(
    directories: List<IndexedDirectory>,
    selectedDirectoryId: MutableState<Long?>,
    dirExpanded: MutableState<Boolean>
) {
    // Choosing this entry sets selectedDirectoryId to null. Like every entry below, it also sets
    // dirExpanded to false so the menu closes after a pick.
    DropdownMenuItem(
        text = { DirectoryAllLabel() },
        onClick = {
            selectedDirectoryId.value = null
            dirExpanded.value = false
        }
    )
    // Each entry stores its directory's id: with directories A (id 3) and B (id 7), picking B sets
    // selectedDirectoryId to 7.
    directories.forEach { dir ->
        DropdownMenuItem(
            text = { DirectoryItemLabel(dir) },
            onClick = {
                selectedDirectoryId.value = dir.id
                dirExpanded.value = false
            }
        )
    }
}

/**
 * Rows are keyed by fullPath, so fullPath must be unique within filteredFiles because lazy list
 * keys must be unique. The key also keeps each row tied to its file when the filtered list
 * changes.
 */
private fun LazyListScope.fileItems(
    filteredFiles: List<FileListResult>,
    scope: CoroutineScope,
    repository: AppDataRepository,
    selectedFilePath: MutableState<String?>,
    symbols: MutableState<List<FileStructureEntry>>,
    kindFilter: MutableState<String?>
) {
    items(filteredFiles, key = { it.fullPath }) { file ->
        FileListItem(file, scope, repository, selectedFilePath, symbols, kindFilter)
    }
}

@Composable
private fun FileListItem(
    file: FileListResult,
    scope: CoroutineScope,
    repository: AppDataRepository,
    selectedFilePath: MutableState<String?>,
    symbols: MutableState<List<FileStructureEntry>>,
    kindFilter: MutableState<String?>
) {
    // Selection is matched by full path, so the highlight stays on the same file when the list is
    // reordered or refiltered.
    val isSelected = selectedFilePath.value == file.fullPath
    ListItem(
        headlineContent = {
            Text(
                file.fileName,
                style = AiTheme.type.bodyMedium,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            )
        },
        supportingContent = {
            Text(
                "${relativePathDisplay(file.relativePath, file.directoryName)}  ·  ${file.symbolCount} symbols",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        leadingContent = {
            Icon(
                imageVector = iconForLanguage(file.language),
                contentDescription = null,
                tint = if (isSelected) AiTheme.colors.accentPrimary else AiTheme.colors.textSecondary,
                modifier = Modifier.size(AiTheme.spacing.iconSize)
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                selectedFilePath.value = file.fullPath
                // Clearing the filter keeps a kind chosen for the previous file from hiding the
                // new file's symbols.
                kindFilter.value = null
                // The symbols are loaded off the click handler. The previous file's symbols stay
                // visible until getFileStructure returns and replaces them; a failed load clears them.
                scope.launch {
                    try {
                        // On success the loaded entries replace the whole symbol list, which the
                        // kind label and kind menu then count.
                        symbols.value = repository.getFileStructure(file.fullPath)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled scope ends the coroutine
                        // instead of being logged as a load failure.
                        throw e
                    } catch (e: Exception) {
                        Logger.e("SymbolBrowser", "Failed to load symbols for ${file.fullPath}", e)
                        // The list is cleared only if this file is still selected, so a late
                        // failure does not wipe symbols loaded for a file clicked afterwards.
                        if (selectedFilePath.value == file.fullPath) symbols.value = emptyList()
                    }
                }
            }
            .padding(horizontal = AiTheme.spacing.xs),
        colors = ListItemDefaults.colors(
            containerColor = if (isSelected) AiTheme.colors.bgAccent.copy(alpha = 0.6f)
            else AiTheme.colors.bgPrimary
        )
    )
}

// Label of the kind filter button: the active kind (or "All") with its symbol count.
@Composable
private fun KindFilterLabel(
    kindFilter: MutableState<String?>,
    symbols: MutableState<List<FileStructureEntry>>
) {
    val activeKind = kindFilter.value
    // Example: for symbols of kinds class, fun, fun, a null filter gives "All (3)" and the filter
    // "fun" gives "fun (2)".
    val text = if (activeKind == null) {
        "All (${symbols.value.size})"
    } else {
        val n = symbols.value.count { it.kind == activeKind }
        "$activeKind ($n)"
    }
    Text(text, style = AiTheme.type.caption)
}

// Kind dropdown: an entry that clears the filter, then one entry per kind with its count.
@Composable
private fun ColumnScope.KindMenuItems(
    uniqueKinds: List<String>,
    symbols: MutableState<List<FileStructureEntry>>,
    kindFilter: MutableState<String?>,
    kindExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("All (${symbols.value.size})") },
        onClick = {
            kindFilter.value = null
            kindExpanded.value = false
        }
    )
    uniqueKinds.forEach { kind ->
        val count = symbols.value.count { it.kind == kind }
        DropdownMenuItem(
            text = { Text("$kind ($count)") },
            onClick = {
                kindFilter.value = kind
                kindExpanded.value = false
            }
        )
    }
}

private fun LazyListScope.symbolItems(
    filteredSymbols: List<FileStructureEntry>,
    onSymbolClick: (FileStructureEntry) -> Unit
) {
    // The index is ignored and no key is given, so rows are matched by position only.
    itemsIndexed(filteredSymbols) { _, symbol ->
        SymbolRow(symbol, onClick = { onSymbolClick(symbol) })
    }
}

@Composable
private fun SymbolLineLabel(line: Int) {
    Text(
        ":$line",
        style = AiTheme.type.codeSmall,
        color = AiTheme.colors.textTertiary,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
