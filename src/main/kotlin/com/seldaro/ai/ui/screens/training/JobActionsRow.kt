/*
 * Lays out the lifecycle buttons for one training run in a wrapping row. Each button appears only
 * when the JobActions checks, or the run's kind and spec, allow it. Most clicks go straight to the
 * view model. Cancel, Retrain and Duplicate call back to the caller instead. Delete first sets a
 * local confirmDelete flag, which opens a confirmation dialog whose Delete button calls vm.delete.
 * The busy string names the action in flight: the matching button shows loading, and every button
 * that reads busy is disabled until busy is null again.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.training.components.SampleRows
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.AiSpacing
import kotlinx.serialization.json.JsonObject
import com.seldaro.ai.viewmodel.JobActions
import com.seldaro.ai.viewmodel.TrainingJobsViewModel

/** Lifecycle actions allowed for the run. `busy` is the
 *  action in flight (its button shows loading, the rest disable). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun JobActionsRow(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    busy: String?,
    vm: TrainingJobsViewModel,
    onShowCancel: () -> Unit,
    onRetrain: (TrainingJobDetail, String?) -> Unit,
    onDuplicate: (JsonObject) -> Unit
) {
    // Plain remember, not keyed and not saveable, so the delete confirmation is lost if this row
    // leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // busy holds an action key such as "cancel" or "resume"; with busy == "resume", the Resume
        // button spins while Cancel, the retries and Delete are greyed out.
        if (JobActions.canCancel(summary)) {
            DangerButton("Cancel…", onShowCancel, Modifier.testTag("ai.training.job.cancel"),
                loading = busy == "cancel", enabled = busy == null, leadingIcon = Icons.Default.Stop)
        }
        // The smaller-batch resume sits inside this branch, so it can only appear alongside the
        // plain Resume button; it reads busy for enabled but never shows loading.
        if (JobActions.canResume(summary)) {
            PrimaryButton(JobActions.resumeLabel(summary), { vm.resume() },
                Modifier.testTag("ai.training.job.resume"),
                loading = busy == "resume", enabled = busy == null,
                leadingIcon = Icons.Default.PlayArrow)
            // Warm start again at a smaller per-device batch with gradient
            // accumulation (null when no such resume is offered).
            JobActions.smallerBatchResume(summary, detail?.resolved)?.let { c ->
                SecondaryButton("Resume (warm start, batch ${c.perDeviceBatchSize} × ${c.gradientAccumulationSteps})",
                    { vm.resume(c) }, Modifier.testTag("ai.training.job.resumeSmaller"),
                    enabled = busy == null)
            }
        }
        // The retry buttons take method references, so a click calls the view model directly with
        // no arguments.
        if (JobActions.canRetryExport(summary)) {
            SecondaryButton("Retry export", vm::retryExport,
                Modifier.testTag("ai.training.job.retryExport"),
                loading = busy == "retry_export", enabled = busy == null,
                leadingIcon = Icons.Default.Refresh)
        }
        if (JobActions.canRetryRegistration(summary)) {
            SecondaryButton("Retry registration", vm::retryRegistration,
                Modifier.testTag("ai.training.job.retryRegistration"),
                loading = busy == "retry_registration", enabled = busy == null,
                leadingIcon = Icons.Default.Refresh)
        }
        // Retrain and Duplicate are hidden until a detail with a spec is passed, and they are
        // offered only for train runs.
        if (summary.kind == JobKind.TRAIN && detail?.spec != null) {
            // Retrain is shown for any train run with a spec but enabled only once the run has
            // SUCCEEDED; neither Retrain nor Duplicate reads busy, so both stay clickable while
            // another action is in flight.
            GhostButton(
                text = "Retrain from this…",
                onClick = { onRetrain(detail, SampleRows.chatModelOf(summary)) },
                modifier = Modifier.testTag("ai.training.job.retrain"),
                enabled = summary.state == JobState.SUCCEEDED
            )
            GhostButton("Duplicate", { onDuplicate(detail.spec) },
                Modifier.testTag("ai.training.job.duplicate"))
        }
        // This button only opens the confirmation; nothing is deleted until the dialog's Delete is
        // pressed.
        if (JobActions.canDelete(summary)) {
            GhostButton("Delete run files", { confirmDelete = true },
                Modifier.testTag("ai.training.job.delete"),
                loading = busy == "delete", enabled = busy == null,
                leadingIcon = Icons.Default.Delete)
        }
    }
    // Delete, Keep and an outside dismiss all clear the flag first, so the dialog closes before
    // vm.delete runs.
    if (confirmDelete) {
        // The warning about resuming is appended only while the run is still resumable; otherwise
        // the text ends at "Registered models are kept."
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete the files of this run?", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary) },
            text = {
                Text(
                    "Checkpoints, logs and unregistered artifacts of this run are deleted from disk. " +
                        "Registered models are kept." + if (JobActions.canResume(summary)) " The run can no longer be resumed." else "",
                    style = AiTheme.type.body, color = AiTheme.colors.textSecondary
                )
            },
            confirmButton = {
                DangerButton("Delete", { confirmDelete = false; vm.delete() },
                    Modifier.testTag("ai.training.job.delete.confirm"))
            },
            dismissButton = {
                SecondaryButton("Keep", { confirmDelete = false })
            }
        )
    }
}
