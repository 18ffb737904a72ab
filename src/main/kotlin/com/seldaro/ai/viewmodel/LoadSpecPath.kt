package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.FailureCodes

import kotlinx.coroutines.flow.update

/** Read a spec at [path] and open it, or surface a path error. */
internal suspend fun TrainingWizardViewModel.loadSpecPath(fs: FileSystem, path: String) {
    val text = fs.readFile(path)
    // An unreadable path sets an error and stops, so openSpecText only receives text.
    if (text == null) {
        _state.update {
            it.copy(
                error = FailureCodes.failure("path_not_found_on_host", "Could not read $path."),
            )
        }
        return
    }
    openSpecText(text)
}
