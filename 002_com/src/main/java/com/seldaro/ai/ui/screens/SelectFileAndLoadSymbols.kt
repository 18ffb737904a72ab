/*
 * Handles a click on one file entry. It records the file's full path in the shared selected-path
 * state, then hands that path to loadSymbols along with the scope, repository, symbol list state
 * and kind filter state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for a file entry: selects the file and loads its symbols.
 */
private class SelectFileAndLoadSymbols(
    private val file: FileListResult,
    private val selectedFilePath: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val symbols: MutableState<List<FileStructureEntry>>,
    private val kindFilter: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Both steps use file.fullPath, so the selected path and the path passed to loadSymbols
        // always match.
        selectedFilePath.value = file.fullPath
        loadSymbols(scope, repository, symbols, kindFilter, file.fullPath)
    }
}
