package com.seldaro.ai.ui.screens.training.components

import androidx.compose.runtime.MutableState
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ImportMode

/** Open the native single-file GGUF picker; a chosen file clears the selected mode. */
internal suspend fun pickGgufFile(
    fileSystem: FileSystem,
    path: MutableState<String?>,
    isDirectory: MutableState<Boolean>,
    mode: MutableState<ImportMode?>,
) {
    // On a null result nothing changes, so the previous selection survives.
    fileSystem.pickFile("Choose a GGUF model file", listOf("gguf"))?.let {
        // A false directory flag marks the path as a single file.
        path.value = it; isDirectory.value = false; mode.value = null
    }
}
