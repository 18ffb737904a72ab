/*
 * Asks for a folder, writes the draft's canonical JSON there, and reports a notice on success or
 * an error on failure.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.spec.SpecLenses
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Pick a folder and write the canonical spec JSON into it. */
internal suspend fun TrainingWizardViewModel.saveSpec(fs: FileSystem) {
    val dir = fs.pickDirectory("Choose where to save the training spec") ?: return
    // A backslash is used only when the path has backslashes and no slash, e.g. C:\specs; any
    // other path gets '/'.
    val sep = if (dir.contains('\\') && '/' !in dir) "\\" else "/"
    val path = dir.trimEnd('/', '\\') + sep +
        TrainingWizardViewModel.specFileName(_state.value.draft[SpecLenses.NAME])
    try {
        fs.writeFile(path, _state.value.canonicalJson + "\n")
        _state.update { it.copy(notice = "Saved $path") }
    } catch (e: CancellationException) {
        // Rethrown so the coroutine still cancels rather than showing cancellation as an error.
        throw e
    } catch (e: Exception) {
        _state.update { it.copy(error = failureOf(e)) }
    }
}
