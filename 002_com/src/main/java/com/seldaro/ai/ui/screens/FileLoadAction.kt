/*
 * Wraps one file's load as a no-argument callback: invoking it starts a coroutine in the given
 * scope that runs loadFile, which writes its results into the three shared state holders.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FileLoadAction(
    private val scope: CoroutineScope,
    private val repository: AppDataRepository,
    private val file: FileListResult,
    private val selectedFile: MutableState<IndexedFile?>,
    private val fileStructure: MutableState<List<FileStructureEntry>>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Returns at once; each call launches a separate coroutine, so repeated calls may run
        // loads concurrently and whichever finishes last sets the states.
        scope.launch {
            loadFile(
                repository = repository,
                file = file,
                selectedFile = selectedFile,
                fileStructure = fileStructure,
                errorMessage = errorMessage
            )
        }
    }
}
