/*
 * Keeps the chunk browser's state in MutableState holders supplied by the caller, with small
 * getter and setter functions over each one. loadFiles and loadChunks launch coroutines in the
 * given scope that query the repository and write the results back into those holders, so
 * composables reading them recompose. The directory label and dropdown read the directory list and
 * the selected id. Choosing a menu entry writes the new id and closes the menu.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun getSelectedFilePath(selectedFilePath: MutableState<String?>): String? = selectedFilePath.value

fun setSelectedFilePath(selectedFilePath: MutableState<String?>, path: String?) { selectedFilePath.value = path }

private fun getChunks(chunks: MutableState<List<CodeChunk>>): List<CodeChunk> = chunks.value

private fun setChunks(chunks: MutableState<List<CodeChunk>>, list: List<CodeChunk>) { chunks.value = list }

private fun getKindFilter(kindFilter: MutableState<String?>): String? = kindFilter.value

private fun setKindFilter(kindFilter: MutableState<String?>, kind: String?) { kindFilter.value = kind }

private fun getFileSearch(fileSearch: MutableState<String>): String = fileSearch.value

private fun setFileSearch(fileSearch: MutableState<String>, search: String) { fileSearch.value = search }

private fun loadFiles(
    scope: CoroutineScope,
    repository: AppDataRepository,
    selectedDirectoryId: MutableState<Long?>,
    files: MutableState<List<FileListResult>>,
) {
    // The selected directory id is read when the coroutine runs, not when loadFiles is called, and
    // a null id goes to the repository as is. If the call throws, the file list keeps its previous
    // value.
    scope.launch {
        try {
            setFiles(files, repository.listFilesWithChunks(getSelectedDirectoryId(selectedDirectoryId)))
        } catch (e: Exception) { }
    }
}

private fun loadChunks(
    scope: CoroutineScope,
    repository: AppDataRepository,
    chunks: MutableState<List<CodeChunk>>,
    kindFilter: MutableState<String?>,
    path: String,
) {
    // If any repository call throws, neither the chunk list nor the kind filter changes.
    scope.launch {
        try {
            val file = repository.fetchFileByPath(path)
            // A path with no stored file clears the list, so the previous file's chunks are not
            // left on screen.
            if (file == null) {
                setChunks(chunks, emptyList())
            } else {
                setChunks(chunks, repository.listChunksForFile(file.id))
            }
            // The kind filter is reset whenever another file is opened, found or not.
            setKindFilter(kindFilter, null)
        } catch (e: Exception) { }
    }
}

private fun onDirectorySelected(selectedDirectoryId: MutableState<Long?>, id: Long?) { setSelectedDirectoryId(selectedDirectoryId, id) }

@Composable
private fun RowScope.DirectoryLabel(
    directories: MutableState<List<IndexedDirectory>>,
    selectedDirectoryId: MutableState<Long?>,
) {
    // No match, for example when the id is null or no listed directory has it, leaves directory
    // null, and the label falls back to "All projects".
    val directory = getDirectories(directories)
        .firstOrNull { it.id == getSelectedDirectoryId(selectedDirectoryId) }
    Text(
        text = directory?.name ?: "All projects",
        style = AiTheme.type.body,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Icon(Icons.Default.ArrowDropDown, null, Modifier.size(16.dp))
}

@Composable
private fun ColumnScope.DirectoryDropdown(
    directories: MutableState<List<IndexedDirectory>>,
    dirExpanded: MutableState<Boolean>,
    selectedDirectoryId: MutableState<Long?>,
) {
    // This entry selects null, the same value the label shows as "All projects".
    DropdownMenuItem(
        text = { Text("All projects") },
        onClick = { onDirectorySelected(selectedDirectoryId, null); setDirExpanded(dirExpanded, false) },
    )
    // Each entry writes its own directory id before closing the menu, in list order.
    getDirectories(directories).forEach { directory ->
        DropdownMenuItem(
            text = { Text(directory.name) },
            onClick = { onDirectorySelected(selectedDirectoryId, directory.id); setDirExpanded(dirExpanded, false) },
        )
    }
}
