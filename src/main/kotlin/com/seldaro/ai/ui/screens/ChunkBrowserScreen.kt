/*
 * Compose screen with two panes for browsing indexed code chunks. The left pane lists files that
 * have chunks, scoped to one indexed directory or to all of them and narrowed by a path filter.
 * The right pane shows the chunks of the clicked file and can narrow them by kind. All state lives
 * in remembered variables: a change of directory reruns loadFiles through a keyed effect, and a
 * file click starts a coroutine that looks up the file record and then its chunks. Both loads
 * compare the selection captured at launch with the current one before writing, so a slow reply
 * for an older selection is dropped.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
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
 * Holds every piece of screen state locally; the repository is the only source of directories,
 * file lists and chunks.
 */
@Composable
fun ChunkBrowserScreen(repository: AppDataRepository, modifier: Modifier = Modifier) {
    // Coroutines started from click handlers and from loadFiles run in this composition-bound
    // scope, so they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var directories by remember { mutableStateOf<List<IndexedDirectory>>(emptyList()) }
    // A null value means all directories and is passed unchanged to listFilesWithChunks.
    var selectedDirectoryId by remember { mutableStateOf<Long?>(null) }
    var files by remember { mutableStateOf<List<FileListResult>>(emptyList()) }
    // A null value shows the "Select a File" placeholder. The value also identifies the latest
    // click when chunk loads finish.
    var selectedFilePath by remember { mutableStateOf<String?>(null) }
    var chunks by remember { mutableStateOf<List<CodeChunk>>(emptyList()) }
    // A null value shows every kind. It is reset after each chunk load for the still-selected
    // file, so a kind picked for one file cannot hide all chunks of the next.
    var kindFilter by remember { mutableStateOf<String?>(null) }
    var fileSearch by remember { mutableStateOf("") }

    // Captures the directory id before the suspending call and assigns the result only if that id
    // is still selected. For example, if the user picks directory 3 and then 5, a late reply for 3
    // sees 3 != 5 and is discarded.
    fun loadFiles() {
        scope.launch {
            val id = selectedDirectoryId
            // The fixed arguments 200 and 0 are passed on every call, for any directory.
            val result = repository.listFilesWithChunks(id, 200, 0)
            if (id == selectedDirectoryId) files = result
        }
    }

    // Runs once per composition. The directory list is fetched first so the picker and
    // ActiveProjectScope receive it.
    LaunchedEffect(Unit) {
        directories = repository.fetchAllDirectories()
        loadFiles()
    }
    // The callback given to ActiveProjectScope only writes selectedDirectoryId. Any write there
    // restarts the keyed effect on the next line.
    ActiveProjectScope(directories) { id -> selectedDirectoryId = id }
    // Restarts whenever selectedDirectoryId changes, including picks from the dropdown below. It
    // also runs on first composition.
    LaunchedEffect(selectedDirectoryId) { loadFiles() }

    Row(modifier = modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // File panel
        Column(Modifier.width(280.dp).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Directory scope picker
            Row(Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Icon(Icons.Default.Folder, null, modifier = Modifier.size(16.dp), tint = AiTheme.colors.textTertiary)
                // Kept inside the row, so the open state belongs only to this picker.
                var dirExpanded by remember { mutableStateOf(false) }
                Box(Modifier.weight(1f)) {
                    TextButton(onClick = { dirExpanded = true }) {
                        // Falls back to "All Directories" when no id is selected, and also when
                        // the id has no match in the loaded list, as happens before directories
                        // arrive.
                        Text(text = selectedDirectoryId?.let { id -> directories.find { it.id == id }?.name ?: "All Directories" } ?: "All Directories", style = AiTheme.type.code, color = AiTheme.colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    DropdownMenu(expanded = dirExpanded, onDismissRequest = { dirExpanded = false }) {
                        // Clearing the id widens the file list to every directory through the
                        // keyed effect.
                        DropdownMenuItem(text = { Text("All", style = AiTheme.type.code) }, onClick = { dirExpanded = false; selectedDirectoryId = null })
                        // Each entry shows the directory name over its path. Picking one stores
                        // its id.
                        directories.forEach { dir -> DropdownMenuItem(text = { Column { Text(dir.name, style = AiTheme.type.code); Text(dir.path, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary) } }, onClick = { dirExpanded = false; selectedDirectoryId = dir.id }) }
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
            val filteredFiles = remember(files, fileSearch) { if (fileSearch.isEmpty()) files else files.filter { it.relativePath.lowercase().contains(fileSearch.lowercase()) } }
            // The empty state appears both when nothing is loaded and when the filter excludes
            // every file. filteredFiles is a case-insensitive substring match on relativePath; for
            // example, "Util" matches "src/utils/Log.kt".
            if (filteredFiles.isEmpty()) {
                EmptyStateView("No files with chunks", "Index some directories first", Icons.AutoMirrored.Filled.FormatAlignLeft)
            } else {
                LazyColumn(Modifier.weight(1f)) {
                    // Rows are keyed by fullPath, which the lazy list requires to be unique within
                    // the list.
                    items(filteredFiles, key = { it.fullPath }) { file ->
                        Row(Modifier.fillMaxWidth().height(32.dp)
                            .background(if (file.fullPath == selectedFilePath) AiTheme.colors.hover else androidx.compose.ui.graphics.Color.Transparent)
                            .clip(RoundedCornerShape(AiRadius.sm))
                            .clickable {
                                // Set before launching so the highlight changes at once and the
                                // later checks know which click is newest.
                                selectedFilePath = file.fullPath
                                scope.launch {
                                    try {
                                        // A path with no file record gives an empty chunk list
                                        // instead of an error.
                                        val loaded = repository.fetchFileByPath(file.fullPath)?.let { repository.listChunksForFile(it.id) } ?: emptyList()
                                        // If the user clicked file B while file A was loading, A's
                                        // result fails this check and is dropped.
                                        if (selectedFilePath == file.fullPath) {
                                            chunks = loaded
                                            kindFilter = null
                                        }
                                    } catch (e: CancellationException) {
                                        // Rethrown so that cancellation, for example when the
                                        // screen leaves composition, is not handled by the generic
                                        // catch below.
                                        throw e
                                    } catch (e: Exception) {
                                        Logger.e("ChunkBrowser", "Failed to load chunks for ${file.fullPath}", e)
                                        // On failure the list is cleared only if this file is
                                        // still selected, so a failed older load cannot wipe a
                                        // newer file's chunks.
                                        if (selectedFilePath == file.fullPath) chunks = emptyList()
                                    }
                                }
                            }
                            .padding(horizontal = AiSpacing.md),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                            Icon(Icons.Default.Description, null, modifier = Modifier.size(14.dp), tint = AiTheme.colors.accent)
                            Column(Modifier.weight(1f)) {
                                // Shows the segment after the last '/'. A path with no '/' is
                                // shown whole.
                                Text(file.relativePath.substringAfterLast('/'), style = AiTheme.type.code, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (file.fullPath == selectedFilePath) AiTheme.colors.accent else AiTheme.colors.textPrimary)
                                Text(file.relativePath, style = AiTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, color = AiTheme.colors.textTertiary)
                            }
                            Badge(containerColor = AiTheme.colors.hover, contentColor = AiTheme.colors.accent) {
                                // chunkCount comes from the file list query, not from the loaded
                                // chunks.
                                Text("${file.chunkCount}", style = AiTheme.type.caption)
                            }
                        }
                    }
                }
            }

            // Status
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            Row(Modifier.fillMaxWidth().padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(text = "${filteredFiles.size} files", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                // Both totals follow the search filter. For example, three visible files with
                // chunk counts 4, 0 and 7 read "3 files" and "11 chunks".
                Text(text = "${filteredFiles.sumOf { it.chunkCount }} chunks", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
            }
        }
        VerticalDivider(color = AiTheme.colors.border)
        // Detail panel
        Column(Modifier.weight(1f).fillMaxHeight()) {
            if (selectedFilePath != null) {
                // Looks in the unfiltered files, so the header keeps its relative path even when
                // the search hides the row. The result is null if a directory change removed the
                // file from the list.
                val file = files.find { it.fullPath == selectedFilePath }
                // Header
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Icon(Icons.Default.Description, null, modifier = Modifier.size(18.dp), tint = AiTheme.colors.accent)
                    Column(Modifier.weight(1f)) {
                        // Non-null inside this branch. The title uses the full path's last
                        // segment, so it is shown even when file is null.
                        Text(selectedFilePath!!.substringAfterLast('/'), style = AiTheme.type.heading, color = AiTheme.colors.textPrimary, maxLines = 1)
                        Text(text = file?.relativePath ?: "", style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    // Kind filter
                    val uniqueKinds = remember(chunks) { chunks.map { it.kind }.distinct().sorted() }
                    // With no chunks loaded, the kind menu is not shown at all.
                    if (uniqueKinds.isNotEmpty()) {
                        var kindExpanded by remember { mutableStateOf(false) }
                        Box {
                            // For example, three function chunks and one class chunk show "ALL
                            // (4)" with no filter, or "CLASS" once class is chosen.
                            FilterChip(selected = kindFilter != null, onClick = { kindExpanded = true }, label = { Text(text = kindFilter?.uppercase() ?: "ALL (${chunks.size})", style = AiTheme.type.caption) }, modifier = Modifier.height(28.dp))
                            DropdownMenu(expanded = kindExpanded, onDismissRequest = { kindExpanded = false }) {
                                DropdownMenuItem(text = { Text("All (${chunks.size})", style = AiTheme.type.code) }, onClick = { kindExpanded = false; kindFilter = null })
                                uniqueKinds.forEach { kind ->
                                    val count = chunks.count { it.kind == kind }
                                    DropdownMenuItem(text = { Text("${kind.uppercase()} ($count)", style = AiTheme.type.code) }, onClick = { kindExpanded = false; kindFilter = kind })
                                }
                            }
                        }
                    }
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                // Chunk list
                val filteredChunks = remember(chunks, kindFilter) { if (kindFilter == null) chunks else chunks.filter { it.kind == kindFilter } }
                // Shows the empty state both when the file has no chunks and when the chosen kind
                // matches none.
                if (filteredChunks.isEmpty()) {
                    EmptyStateView("No Chunks", "No chunks match the filter", Icons.AutoMirrored.Filled.FormatAlignLeft)
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keyed by chunk id, which must be unique within the loaded list.
                        items(filteredChunks, key = { it.id }) { chunk ->
                            Column(Modifier.fillMaxWidth()) {
                                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                                    // Kind text picks its colour by exact lowercase match. Any
                                    // other kind, or a different case, falls to the secondary
                                    // colour.
                                    Text(text = chunk.kind.uppercase(), style = AiTheme.type.caption, color = when (chunk.kind) { "class", "struct", "object" -> AiTheme.colors.warning.fg; "function", "method" -> AiTheme.colors.accent; "type", "interface" -> AiTheme.colors.success.fg; else -> AiTheme.colors.textSecondary }, modifier = Modifier.background(AiTheme.colors.panelAlt, RoundedCornerShape(AiRadius.sm)).padding(horizontal = 6.dp, vertical = 2.dp))
                                    // A chunk without a name shows an empty label.
                                    Text(chunk.name ?: "", style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
                                    Spacer(Modifier.weight(1f))
                                    Text("line ${chunk.startLine}", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                                }
                                // Content is cut to ten lines with an ellipsis. The first padding
                                // gives the outer margin, the background fills inside it, and the
                                // second padding insets the text.
                                Text(text = chunk.content, style = AiTheme.type.code, color = AiTheme.colors.textPrimary, maxLines = 10, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp).background(AiTheme.colors.panelAlt, RoundedCornerShape(AiRadius.sm)).padding(12.dp))
                                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                            }
                        }
                    }
                }
            } else {
                // Shown until the first click. No code in this screen sets selectedFilePath back
                // to null.
                EmptyStateView("Select a File", "Choose a file from the list to browse its chunks", Icons.AutoMirrored.Filled.FormatAlignLeft)
            }
        }
    }
}
