/*
 * Loads a file's record and structure from the repository by its full path and publishes them, or
 * an error message, into Compose state holders.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.platform.Logger

internal suspend fun loadFile(
    repository: AppDataRepository,
    file: FileListResult,
    selectedFile: MutableState<IndexedFile?>,
    fileStructure: MutableState<List<FileStructureEntry>>,
    errorMessage: MutableState<String?>
) {
    try {
        selectedFile.value = repository.fetchFileByPath(file.fullPath)
        // If this call throws, selectedFile already holds the new file while fileStructure keeps
        // its previous value.
        fileStructure.value = repository.getFileStructure(file.fullPath)
        // Clears any error left by an earlier failed load.
        errorMessage.value = null
    } catch (e: Exception) {
        Logger.e("CodeBrowserScreen", "Failed to load file ${file.fullPath}", e)
        errorMessage.value = "Failed to load file: ${e.message}"
    }
}
