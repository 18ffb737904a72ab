/*
 * Provides the add-directory action used by the indexed-directories screen, together with small
 * helpers that read and write Compose state values. attemptAdd trims the typed path, rejects an
 * empty entry at once, then checks in a coroutine that the path exists. Only then does it clear
 * old errors, call the view model's addDirectory, empty the field and close the dialog. Errors are
 * reported by writing to the addError state the caller passes in. PathText shows a path on a
 * single line with an ellipsis at the end.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.launch


// ── Helpers ───────────────────────────────────────────────────────────

private fun readDirectories(s: State<List<IndexedDirectory>>) = s.value
private fun readTotalFiles(s: State<Long>) = s.value
private fun readTotalSymbols(s: State<Long>) = s.value
private fun readTotalChunks(s: State<Long>) = s.value
private fun readIsIndexing(s: State<Boolean>) = s.value
private fun readIndexingStartedAt(s: State<Long>) = s.value
private fun readCurrentFile(s: State<String>) = s.value
private fun readFilesProcessed(s: State<Int>) = s.value
private fun readFilesTotal(s: State<Int>) = s.value
private fun readError(s: State<String?>) = s.value
private fun readActiveDirectory(s: State<IndexedDirectory?>) = s.value
private fun readNewDirPath(s: MutableState<String>) = s.value
private fun writeNewDirPath(s: MutableState<String>, v: String) { s.value = v }
private fun readShowAddDir(s: MutableState<Boolean>) = s.value
private fun writeShowAddDir(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAddError(s: MutableState<String?>) = s.value
private fun writeAddError(s: MutableState<String?>, v: String?) { s.value = v }
private fun readAddRequested(s: State<Boolean>) = s.value
private fun readPlaceholderPath(s: MutableState<String>) = s.value
private fun writePlaceholderPath(s: MutableState<String>, v: String) { s.value = v }

/**
 * All feedback goes through the caller's MutableState holders; the function returns as soon as the
 * coroutine is launched, without waiting for the check or the add.
 */
internal fun attemptAdd(
    scope: kotlinx.coroutines.CoroutineScope,
    newDirPath: MutableState<String>,
    addError: MutableState<String?>,
    appVm: AppViewModel,
    fileSystem: FileSystem,
    showAddDir: MutableState<Boolean>,
) {
    // Trimmed so a whitespace-only entry is rejected as empty and addDirectory never gets
    // surrounding spaces.
    val path = readNewDirPath(newDirPath).trim()
    // Empty input is reported at once, without launching a coroutine.
    if (path.isEmpty()) {
        writeAddError(addError, "Enter a directory path before adding.")
        return
    }
    scope.launch {
        // A path whose existence can't be checked counts as missing.
        val exists = runCatching { fileSystem.fileExists(path) }.getOrDefault(false)
        // On a missing path the typed text and the add dialog stay as they are so the entry can be
        // corrected.
        if (!exists) {
            writeAddError(addError, "Path does not exist: $path")
            return@launch
        }
        // Both the local add error and the view model error are cleared before adding, so messages
        // from an earlier attempt don't linger.
        writeAddError(addError, null)
        appVm.clearError()
        // addDirectory's result is not checked here, so the field is reset and the dialog closed
        // even if the view model reports a failure afterwards.
        appVm.addDirectory(path)
        // The field is reset and the dialog closed only after addDirectory has been called.
        writeNewDirPath(newDirPath, "")
        writeShowAddDir(showAddDir, false)
    }
}

private fun readReindexingId(s: MutableState<Long?>) = s.value
private fun writeReindexingId(s: MutableState<Long?>, v: Long?) { s.value = v }
private fun readConfirmRemove(s: MutableState<Boolean>) = s.value
private fun writeConfirmRemove(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun discardText(v: String) = Unit

@Composable
private fun PathText(path: String) {
    // Long paths stay on one line and are cut with an ellipsis at the end.
    Text(
        path,
        style      = AiTheme.type.codeSmall,
        color      = AiTheme.colors.textSecondary,
        maxLines   = 1,
        overflow   = TextOverflow.Ellipsis,
    )
}
