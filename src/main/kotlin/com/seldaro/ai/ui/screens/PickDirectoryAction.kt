package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState

import com.seldaro.ai.platform.FileSystem

/**
 * Opens the directory picker and, when a path is chosen, syncs it into the
 * add-directory field and clears any stale validation error.
 *
 * Does nothing when the picker returns `null`.
 */
private class PickDirectoryAction(
    private val fileSystem: FileSystem,
    private val newDirPath: MutableState<String>,
    private val addError: MutableState<String?>,
) {
    suspend operator fun invoke() {
        fileSystem.pickDirectory()?.let { picked ->
            newDirPath.value = picked
            // The error is cleared only on a real pick, so a cancelled picker leaves the earlier
            // validation message visible.
            addError.value = null
        }
    }
}
