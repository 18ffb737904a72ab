/*
 * Helpers for a symbol-browsing screen whose UI state lives in Compose MutableState holders passed
 * in by the caller. The two loaders launch coroutines on a given scope, query the repository and
 * write the results back into those holders, so readers of the holders see the new lists. Failed
 * loads are swallowed and leave earlier values in place. The directory dropdown's button label
 * comes from the directory list plus the selected id. Choosing a directory only sets the id and
 * closes the menu; nothing here reloads files on its own.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Paired read and write accessors for each state holder; each one only gets or sets value and adds
 * no logic.
 */
private fun readDirExpanded(dirExpanded: MutableState<Boolean>): Boolean = dirExpanded.value
private fun writeDirExpanded(dirExpanded: MutableState<Boolean>, v: Boolean) { dirExpanded.value = v }
private fun readKindExpanded(kindExpanded: MutableState<Boolean>): Boolean = kindExpanded.value
private fun writeKindExpanded(kindExpanded: MutableState<Boolean>, v: Boolean) { kindExpanded.value = v }

private fun readDirectories(directories: MutableState<List<IndexedDirectory>>): List<IndexedDirectory> = directories.value
private fun writeDirectories(directories: MutableState<List<IndexedDirectory>>, v: List<IndexedDirectory>) { directories.value = v }

private fun readSelectedDirectoryId(selectedDirectoryId: MutableState<Long?>): Long? = selectedDirectoryId.value
private fun writeSelectedDirectoryId(selectedDirectoryId: MutableState<Long?>, v: Long?) { selectedDirectoryId.value = v }

private fun readFiles(files: MutableState<List<FileListResult>>): List<FileListResult> = files.value
private fun writeFiles(files: MutableState<List<FileListResult>>, v: List<FileListResult>) { files.value = v }

private fun readSelectedFilePath(selectedFilePath: MutableState<String?>): String? = selectedFilePath.value
private fun writeSelectedFilePath(selectedFilePath: MutableState<String?>, v: String?) { selectedFilePath.value = v }

private fun readSymbols(symbols: MutableState<List<FileStructureEntry>>): List<FileStructureEntry> = symbols.value
private fun writeSymbols(symbols: MutableState<List<FileStructureEntry>>, v: List<FileStructureEntry>) { symbols.value = v }

private fun readKindFilter(kindFilter: MutableState<String?>): String? = kindFilter.value
private fun writeKindFilter(kindFilter: MutableState<String?>, v: String?) { kindFilter.value = v }

private fun readFileSearch(fileSearch: MutableState<String?>): String? = fileSearch.value
private fun writeFileSearch(fileSearch: MutableState<String?>, v: String?) { fileSearch.value = v }

/**
 * Fetches up to 500 files for the selected directory, passing a null id straight to the
 * repository. The id is read when the coroutine runs, not when this function is called.
 */
private fun loadFiles(
    scope: CoroutineScope,
    repository: AppDataRepository,
    selectedDirectoryId: MutableState<Long?>,
    files: MutableState<List<FileListResult>>,
) {
    scope.launch {
        // Every Exception is caught and dropped, so files keeps its previous list when the query
        // throws.
        try {
            files.value = repository.listFiles(
                directoryId = selectedDirectoryId.value,
                limit = 500,
            )
        } catch (_: Exception) { }
    }
}

private fun loadSymbols(
    scope: CoroutineScope,
    repository: AppDataRepository,
    symbols: MutableState<List<FileStructureEntry>>,
    kindFilter: MutableState<String?>,
    path: String,
) {
    scope.launch {
        try {
            symbols.value = repository.getFileStructure(path)
            // The kind filter is cleared only after the structure loads, so a failed load leaves
            // both symbols and the filter unchanged.
            kindFilter.value = null
        } catch (_: Exception) { }
    }
}

private fun selectDirectory(selectedDirectoryId: MutableState<Long?>, id: Long?) {
    selectedDirectoryId.value = id
}

@Composable
private fun RowScope.DirectoryButtonContent(
    directories: MutableState<List<IndexedDirectory>>,
    selectedDirectoryId: MutableState<Long?>,
) {
    // The label is the name of the first directory whose id equals the selected id, or "All
    // projects" when nothing matches. For example, selected id 7 with directories of ids 3 and 7
    // shows the second directory's name.
    val label = readDirectories(directories).firstOrNull {
        // With a null selection the let yields null, and comparing null with true is false, so no
        // directory matches.
        readSelectedDirectoryId(selectedDirectoryId)?.let { id -> it.id == id } == true
    }?.name ?: "All projects"
    Text(label, style = AiTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
    Icon(Icons.Default.ArrowDropDown, null, modifier = Modifier.size(16.dp))
}

@Composable
private fun DirectoryItemLabel(dir: IndexedDirectory) {
    Text(dir.name)
}

/**
 * Sets the selection before collapsing the menu; neither write starts a file load.
 */
private fun selectDirectoryAndCollapse(
    dir: IndexedDirectory,
    selectedDirectoryId: MutableState<Long?>,
    dirExpanded: MutableState<Boolean>,
) {
    selectedDirectoryId.value = dir.id
    dirExpanded.value = false
}
