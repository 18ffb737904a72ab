package com.seldaro.ai.ui.screens.training.components

import androidx.compose.runtime.MutableState
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ImportMode

/** Open the native folder picker; a chosen directory is stored as the path and
 *  clears the selected mode. */
internal suspend fun pickModelFolder(
    fileSystem: FileSystem,
    path: MutableState<String?>,
    isDirectory: MutableState<Boolean>,
    mode: MutableState<ImportMode?>,
) {
    // On a null result path, flag and mode all keep their previous values.
    fileSystem.pickDirectory("Choose a Hugging Face model folder")?.let {
        // A true directory flag marks the path as a folder, not a file.
        path.value = it; isDirectory.value = true; mode.value = null
    }
}
