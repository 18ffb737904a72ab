/*
 * Builds the stop-training confirmation dialog around one remembered StopMode state that starts at
 * CHECKPOINT. The two radio rows write that state, and the confirm button reads it at press time.
 * CancelChoice draws each option as a single selectable row, and CancelDialogContent stacks the
 * two options. Confirm passes the current mode to onStop, while Keep running and an outside
 * dismiss both call onDismiss. The dialog neither closes itself nor stops anything; the caller
 * does both through those callbacks.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun CancelDialogContent(modeState: MutableState<StopMode>) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Both rows compare against the same modeState.value, so at most one row shows as selected
        // at a time.
        CancelChoice(
            title = "Stop and keep a checkpoint",
            detail = "saves progress first so the run can be resumed (recommended)",
            selected = modeState.value == StopMode.CHECKPOINT,
            tag = "ai.training.cancel.checkpoint",
            onSelect = remember { { modeState.value = StopMode.CHECKPOINT } },
        )
        CancelChoice(
            title = "Stop now",
            detail = "stops immediately; progress since the last checkpoint is lost",
            selected = modeState.value == StopMode.NOW,
            tag = "ai.training.cancel.now",
            onSelect = remember { { modeState.value = StopMode.NOW } },
        )
    }
}

/**
 * The mode is read inside the click lambda, not during composition, so whatever row was picked
 * just before the press reaches onConfirm; the lambda is rebuilt only when onConfirm changes.
 */
@Composable
private fun ConfirmStopButton(onConfirm: (StopMode) -> Unit, modeState: MutableState<StopMode>) =
    DangerButton("Stop training", remember(onConfirm) { { onConfirm(modeState.value) } })

@Composable
private fun KeepRunningButton(onDismiss: () -> Unit) = SecondaryButton("Keep running", onDismiss)

/** Asks how to stop the run: keep a checkpoint first (preselected) or stop now. */
@Composable
internal fun CancelDialog(onDismiss: () -> Unit, onStop: (StopMode) -> Unit) {
    // Lives only as long as this dialog stays in composition, so reopening the dialog starts again
    // at CHECKPOINT.
    val modeState = remember { mutableStateOf(StopMode.CHECKPOINT) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Stop training?", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary) },
        text = { CancelDialogContent(modeState) },
        confirmButton = { ConfirmStopButton(onStop, modeState) },
        dismissButton = { KeepRunningButton(onDismiss) },
        modifier = Modifier.testTag("ai.training.job.cancel_dialog"),
    )
}

@Composable
private fun CancelChoice(title: String, detail: String, selected: Boolean, tag: String, onSelect: () -> Unit) {
    val type = AiTheme.type
    val colors = AiTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(
                selected = selected,
                onClick = onSelect,
                role = Role.RadioButton,
            ),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio itself takes no clicks; the row's selectable modifier
        // handles the tap and the radio role, giving one touch target for icon and text.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, style = type.bodyStrong, color = colors.textPrimary)
            Text(detail, style = type.caption, color = colors.textSecondary)
        }
    }
}
