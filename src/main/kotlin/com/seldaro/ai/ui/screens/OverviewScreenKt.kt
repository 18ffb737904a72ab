/*
 * Builds parts of the overview screen: an indexing progress block, a button that toggles the
 * add-folder box, and helpers for the add-folder text field and the reindex action. The progress
 * block only reads Compose State values. The helpers write into MutableState objects that the
 * caller owns, so the caller sees each change on its next recomposition. The ETA depends on nowMs,
 * which the caller supplies, so the estimate only moves when the caller recomposes with a newer
 * time.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.engine.ProgressEta
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.ui.components.AiTooltip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.indexingProgressContent(
    filesTotal: State<Int>,
    filesProcessed: State<Int>,
    currentFile: State<String?>,
    nowMs: Long,
    indexingStartedAt: State<Long>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        val total = filesTotal.value
        val processed = filesProcessed.value
        // A zero total gives 0 instead of dividing by zero. For example, 30 of 120 files gives
        // 0.25.
        val fraction = if (total > 0) processed.toFloat() / total else 0f
        LinearProgressIndicator(
            progress = { fraction },
            modifier = Modifier.fillMaxWidth(),
        )
        val name = currentFile.value
        if (!name.isNullOrEmpty()) {
            // Full path in the tooltip, shortened path in the line itself.
            AiTooltip(name) {
                Text(
                    text = name,
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = "$processed / $total files",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // The ETA is only shown once enough work is done to estimate it.
            if (fraction > 0.05f && processed > 0 && indexingStartedAt.value > 0L) {
                // The condition above needs more than 5% done and a start time that is set. At 5
                // of 120 files (about 0.042), no estimate is attempted.
                val eta = indexingEta(fraction, indexingStartedAt.value, nowMs)
                // A negative result from indexingEta hides the ETA text entirely.
                if (eta >= 0) {
                    Text(
                        text = "≈ ${ProgressEta.format(eta)}",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                }
            }
        }
    }
}

@Composable
internal fun RowScope.addDirToggleButton(showAddDir: MutableState<Boolean>) {
    // Shows or hides the add-folder box.
    IconButton(onClick = { showAddDir.value = !showAddDir.value }) {
        Icon(
            Icons.Default.Folder,
            contentDescription = "Add project",
            tint = AiTheme.colors.textSecondary,
        )
    }
}

private fun KeyboardActionScope.addDirOnDone(
    scope: CoroutineScope,
    newDirPath: MutableState<String>,
    addError: MutableState<String?>,
    appVm: AppViewModel,
    fileSystem: FileSystem,
    showAddDir: MutableState<Boolean>,
) {
    // Pressing Done on the keyboard hands every state object straight to attemptAdd. No logic of
    // its own runs here.
    attemptAdd(
        scope,
        newDirPath,
        addError,
        appVm,
        fileSystem,
        showAddDir,
    )
}

private fun addDirValueChange(
    newDirPath: MutableState<String>,
    addError: MutableState<String?>,
    it: String,
) {
    newDirPath.value = it
    // Any shown error clears as soon as the path is edited. The null check skips a state write
    // when nothing needs clearing.
    if (addError.value != null) addError.value = null
}

@Composable
private fun addDirPlaceholder(placeholderPath: MutableState<String>) {
    // The text follows placeholderPath, so a new value written by the caller shows up on the next
    // recomposition.
    Text(
        placeholderPath.value,
        style = AiTheme.type.codeSmall,
    )
}

private fun reindexDirectoryAction(dir: IndexedDirectory, appVm: AppViewModel, reindexingId: MutableState<Long?>) {
    // The id is recorded before the reindex call, so state readers can tell which directory is
    // being reindexed. Nothing here sets it back afterwards.
    reindexingId.value = dir.id
    appVm.reindexDirectory(dir.id)
}
