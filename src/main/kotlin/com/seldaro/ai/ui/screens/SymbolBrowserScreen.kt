/*
 * Shows a two-pane browser of indexed code symbols: the left pane picks a directory, filters its
 * files by path and lists those that have symbols, and the right pane lists the symbols of the
 * chosen file with an optional kind filter. All screen state lives in remembered Compose state
 * inside one composable, and repository calls run in coroutines launched from the composition
 * scope. Directory changes flow from the picker or from ActiveProjectScope into
 * selectedDirectoryId, whose keyed effect reloads the file list. Picking a file fetches its
 * structure entries into the symbols state. Every async result is dropped unless the selection it
 * was fetched for is still current when it returns.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Takes its data only from the repository; onSymbolClick is optional, and when it is null, tapping
 * a symbol row does nothing.
 */
@Composable
fun SymbolBrowserScreen(
    repository: AppDataRepository,
    modifier: Modifier = Modifier,
    onSymbolClick: ((FileStructureEntry) -> Unit)? = null
) {
    // This scope is tied to the composition, so its coroutines are cancelled when the screen
    // leaves it; the symbol fetch below relies on that by rethrowing CancellationException.
    val coroutineScope = rememberCoroutineScope()
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    // Null stands for the "All directories" choice; it is also the value passed to listFiles in
    // that case.
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    // Holds every file returned for the current directory, including files with zero symbols; the
    // left pane hides those, but the header count over the symbol list includes them.
    var files by remember { mutableStateOf(emptyList<FileListResult>()) }
    // Holds the structure entries of the last file whose fetch completed while it was still the
    // selected file.
    var symbols by remember { mutableStateOf(emptyList<FileStructureEntry>()) }
    // Non-null switches the right pane from the "Select a File" placeholder to the symbol view; it
    // is not cleared when the directory changes.
    var selectedFilePath by remember { mutableStateOf<String?>(null) }
    var fileSearch by remember { mutableStateOf("") }
    // Null means every kind is shown; it is reset to null whenever a file is picked.
    var kindFilter by remember { mutableStateOf<String?>(null) }

    // Reloads the file list for the currently selected directory.
    fun loadFiles() {
        coroutineScope.launch {
            // The directory id is captured before the suspending call so the result can be checked
            // against the selection afterwards: if the user switched from directory 1 to 2 while
            // directory 1's list was loading, dirId is 1, selectedDirectoryId is 2, and the stale
            // list is dropped.
            val dirId = selectedDirectoryId
            val result = repository.listFiles(dirId)
            if (dirId == selectedDirectoryId) files = result
        }
    }

    // Runs once per entry into composition: directories must be fetched for the picker labels and
    // menu, then the file list is loaded for whatever directory is selected at that moment.
    LaunchedEffect(Unit) {
        directories = repository.fetchAllDirectories()
        loadFiles()
    }

    // Receives the fetched directories and a callback that writes selectedDirectoryId, so a scope
    // it reports goes through the same reload path as a manual pick.
    ActiveProjectScope(directories, onScope = { selectedDirectoryId = it })

    // Keyed on the selection, so every change of selectedDirectoryId, including the one made
    // through ActiveProjectScope, reloads the file list; it also runs on the first composition.
    LaunchedEffect(selectedDirectoryId) {
        loadFiles()
    }

    Row(
        modifier = modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // File picker panel
        Column(
            modifier = Modifier
                .width(280.dp)
                .fillMaxHeight()
        ) {
            // Directory picker
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.textTertiary
                )

                // Remembered inside the row, so the open or closed state of the directory menu is
                // kept per screen instance and survives recomposition.
                var dirExpanded by remember { mutableStateOf(false) }
                // The weight gives the button all width left after the icon, which is what lets
                // long directory paths ellipsize instead of pushing the row wider.
                Box(modifier = Modifier.weight(1f)) {
                    TextButton(
                        onClick = { dirExpanded = true }
                    ) {
                        // A null id shows "All directories"; an id with no match in directories,
                        // for example before fetchAllDirectories returns, falls back to the
                        // generic "Directory" label.
                        Text(
                            text = selectedDirectoryId?.let { id ->
                                directories.find { it.id == id }?.path ?: "Directory"
                            } ?: "All directories",
                            color = AiTheme.colors.textPrimary,
                            style = AiTheme.type.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    DropdownMenu(
                        expanded = dirExpanded,
                        onDismissRequest = { dirExpanded = false }
                    ) {
                        // Setting the id to null here is what restores the unscoped file list via
                        // the keyed effect above.
                        TextButton(
                            onClick = {
                                selectedDirectoryId = null
                                dirExpanded = false
                            }
                        ) {
                            Text("All directories", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        }
                        // Each entry writes its own id into the selection and closes the menu; the
                        // label shows the path, ellipsized to one line.
                        directories.forEach { dir ->
                            TextButton(
                                onClick = {
                                    selectedDirectoryId = dir.id
                                    dirExpanded = false
                                }
                            ) {
                                Text(
                                    dir.path,
                                    color = AiTheme.colors.textPrimary,
                                    style = AiTheme.type.caption,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // File search
            SearchBar(
                query = fileSearch,
                onQueryChange = { fileSearch = it },
                placeholder = "Filter files...",
                modifier = Modifier.padding(horizontal = AiSpacing.sm, vertical = 6.dp)
            )

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            // File list
            val filteredFiles = remember(files, fileSearch) {
                // Files with no symbols are removed first, then the search is a case-insensitive
                // substring test on relativePath: "repo" keeps "db/AppDataRepository.kt", and an
                // empty search keeps every file with symbols. Keying remember on files and
                // fileSearch recomputes this only when one of them changes.
                files.filter { it.symbolCount > 0 }.let { list ->
                    if (fileSearch.isEmpty()) list
                    else list.filter {
                        it.relativePath.lowercase().contains(fileSearch.lowercase())
                    }
                }
            }

            // This placeholder appears both when nothing is indexed and when the search matches no
            // file with symbols.
            if (filteredFiles.isEmpty()) {
                EmptyStateView(
                    title = "No files with symbols",
                    description = "Index some directories first",
                    icon = Icons.Default.Description
                )
            } else {
                // The weight lets the list take the space between the search bar and the footer,
                // so the footer stays at the bottom of the panel.
                LazyColumn(
                    modifier = Modifier.weight(1f)
                ) {
                    // substringAfterLast returns the whole string when there is no '/', so
                    // "/src/a/Main.kt" shows "Main.kt" and a bare "Main.kt" shows unchanged.
                    items(filteredFiles) { file ->
                        val fileName = file.fullPath.substringAfterLast('/')

                        // Picking a file clears the kind filter, so a kind chosen for the previous
                        // file cannot hide every symbol of the new one. The symbols arrive
                        // asynchronously, and until the fetch returns the previous file's symbols
                        // stay on screen; a failed fetch clears them.
                        TextButton(
                            onClick = {
                                selectedFilePath = file.fullPath
                                kindFilter = null
                                coroutineScope.launch {
                                    try {
                                        val result = repository.getFileStructure(file.fullPath)
                                        // The same staleness guard as loadFiles: if the user
                                        // clicks file A and then file B before A's fetch returns,
                                        // selectedFilePath is B, so A's symbols are discarded.
                                        if (selectedFilePath == file.fullPath) symbols = result
                                    } catch (e: CancellationException) {
                                        // Rethrown so that a fetch cancelled with the composition
                                        // scope ends quietly instead of being logged as a failure
                                        // and clearing symbols.
                                        throw e
                                    } catch (e: Exception) {
                                        Logger.e("SymbolBrowser", "Failed to load symbols for ${file.fullPath}", e)
                                        // A failed fetch empties the list only if the failed file
                                        // is still selected, so an error from an earlier click
                                        // cannot wipe the symbols of a later one.
                                        if (selectedFilePath == file.fullPath) symbols = emptyList()
                                    }
                                }
                            }
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The selected file is marked by weight and colour alone, both
                                // derived by comparing its fullPath with selectedFilePath.
                                Text(
                                    fileName,
                                    style = AiTheme.type.caption.copy(
                                        fontWeight = if (selectedFilePath == file.fullPath)
                                            androidx.compose.ui.text.font.FontWeight.SemiBold
                                        else
                                            androidx.compose.ui.text.font.FontWeight.Medium
                                    ),
                                    color = if (selectedFilePath == file.fullPath)
                                        AiTheme.colors.textPrimary
                                    else
                                        AiTheme.colors.textSecondary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    file.relativePath,
                                    style = AiTheme.type.codeSmall,
                                    color = AiTheme.colors.textTertiary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The count shown comes from the file list, not from a loaded
                                // structure, so it is available before the file is ever opened.
                                Text(
                                    "${file.symbolCount} symbols",
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textTertiary
                                )
                            }
                        }
                        HorizontalDivider(color = AiTheme.colors.borderSubtle.copy(alpha = 0.5f))
                    }
                }
            }

            // Footer
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            // The footer totals cover only the filtered files: with counts 3, 0 and 5 and a search
            // that matches only the first, it shows "1 files" and "3 symbols".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "${filteredFiles.size} files",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary
                )
                Text(
                    text = "${filteredFiles.sumOf { f -> f.symbolCount }} symbols",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary
                )
            }
        }

        VerticalDivider(color = AiTheme.colors.border)

        // Symbol list
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            if (selectedFilePath != null) {
                // Looked up in the unfiltered list; after a directory change the selected path may
                // be absent from it, and then the relative-path line shows an empty string.
                val selectedFileObj = files.find { it.fullPath == selectedFilePath }
                // The non-null assertion is needed because local delegated properties cannot be
                // smart cast, even inside the null check above.
                val fileName = selectedFilePath!!.substringAfterLast('/')

                // Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Description,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = AiTheme.colors.accent
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(fileName, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary, maxLines = 1)
                        Text(selectedFileObj?.relativePath ?: "", style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    // Symbol filter
                    val uniqueKinds = remember(symbols) { symbols.map { it.kind }.distinct().sorted() }

                    // With no symbols loaded there are no kinds, so the filter chip and its menu
                    // are not shown at all.
                    if (uniqueKinds.isNotEmpty()) {
                        var kindExpanded by remember { mutableStateOf(false) }
                        Box {
                            // The chip appears selected whenever a kind is active, and its label
                            // shows that kind or "All kinds".
                            FilterChip(
                                selected = kindFilter != null,
                                onClick = { kindExpanded = true },
                                label = { Text(kindFilter ?: "All kinds", style = AiTheme.type.caption) },
                                modifier = Modifier.height(28.dp)
                            )

                            DropdownMenu(
                                expanded = kindExpanded,
                                onDismissRequest = { kindExpanded = false }
                            ) {
                                TextButton(
                                    onClick = {
                                        kindFilter = null
                                        kindExpanded = false
                                    }
                                ) {
                                    Text("All kinds", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                                }
                                // Each entry sets kindFilter to its exact string, which the
                                // filtering step below compares with ==.
                                uniqueKinds.forEach { kind ->
                                    TextButton(
                                        onClick = {
                                            kindFilter = kind
                                            kindExpanded = false
                                        }
                                    ) {
                                        Text(kind, color = AiTheme.colors.textPrimary, style = AiTheme.type.caption)
                                    }
                                }
                            }
                        }
                    }
                }

                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                // Symbol list
                val filteredSymbols = remember(symbols, kindFilter) {
                    if (kindFilter == null) symbols
                    else symbols.filter { it.kind == kindFilter }
                }

                // Unlike the left footer, these totals span every file of the current listing,
                // including zero-symbol files and files hidden by the search: counts 3, 0 and 5
                // give "3 files · 8 symbols".
                val indexedFiles = files.size
                val indexedSymbols = files.sumOf { it.symbolCount }
                Text(
                    text = "$indexedFiles files · $indexedSymbols symbols",
                    modifier = Modifier.padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs),
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.caption
                )

                // Also shown while a newly selected file has no symbols yet or its fetch failed,
                // not only when the kind filter removes every entry.
                if (filteredSymbols.isEmpty()) {
                    EmptyStateView(
                        title = "No Symbols",
                        description = "No symbols match the filter",
                        icon = Icons.Default.Functions
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The whole entry is passed to the callback, so the caller receives name,
                        // kind, signature and line number together.
                        items(filteredSymbols) { symbol ->
                            TextButton(
                                onClick = { onSymbolClick?.invoke(symbol) }
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            symbol.name,
                                            style = AiTheme.type.body.copy(
                                                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                                            ),
                                            color = AiTheme.colors.textPrimary
                                        )
                                    }
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The kind badge always uses the danger colour pair,
                                        // whatever the kind.
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(AiRadius.sm))
                                                .background(AiTheme.colors.danger.bg)
                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                        ) {
                                            Text(
                                                symbol.kind,
                                                style = AiTheme.type.caption,
                                                color = AiTheme.colors.danger.fg
                                            )
                                        }
                                        // A null signature still renders an empty text in the row.
                                        Text(
                                            symbol.signature ?: "",
                                            style = AiTheme.type.caption,
                                            color = AiTheme.colors.textTertiary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // A missing line number is shown as "L0" rather than
                                        // hiding the label.
                                        Text(
                                            "L${symbol.lineNumber ?: 0}",
                                            style = AiTheme.type.codeSmall,
                                            color = AiTheme.colors.textTertiary
                                        )
                                    }
                                }
                            }
                            HorizontalDivider(color = AiTheme.colors.borderSubtle.copy(alpha = 0.5f))
                        }
                    }
                }
            } else {
                // Shown whenever selectedFilePath is null, which is the state on entering the
                // screen.
                EmptyStateView(
                    title = "Select a File",
                    description = "Choose a file from the list to browse its symbols",
                    icon = Icons.Default.Description
                )
            }
        }
    }
}
