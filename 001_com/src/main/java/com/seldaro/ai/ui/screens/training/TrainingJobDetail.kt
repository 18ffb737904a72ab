package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlayArrow
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.JobStatus
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiButton
import com.seldaro.ai.ui.components.AiButtonStyle
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.WizardFormat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A null delta maps to Neutral. Any other value that does not start with the Unicode minus maps to
 * Warning.
 */
private fun deltaStatus(delta: String?): AiStatus = when {
    delta == null -> AiStatus.Neutral
    // The check matches only the Unicode minus sign (U+2212), so a delta written with an ASCII
    // hyphen such as "-0.12" falls through to Warning.
    delta.startsWith("−") -> AiStatus.Success   // −0.12 = improvement
    else -> AiStatus.Warning
}

private fun subtitle(s: TrainingJobSummary, detail: TrainingJobDetail?, host: String?): String {
    // This returns null when the key is absent, the value is not a primitive, or the value is JSON
    // null.
    fun str(o: JsonObject?, k: String): String? = (o?.get(k) as? JsonPrimitive)?.contentOrNull

    val spec = detail?.spec
    val base = spec?.get("base_model") as? JsonObject
    val method = spec?.get("method") as? JsonObject
    // The model name falls back from repo, to id, to the last segment of path. For example,
    // "/models/llama-7b" becomes "llama-7b", and a path with no '/' is used whole.
    val model = str(base, "repo") ?: str(base, "id") ?: str(base, "path")?.substringAfterLast('/')
    // Objective "sft" with adapter "lora" gives "SFT LORA". If neither is present, the empty join
    // becomes null, so the label is left out.
    val methodLabel = listOfNotNull(
        str(method, "objective")?.uppercase(),
        str(method, "adapter")?.uppercase(),
    ).joinToString(" ").takeIf { it.isNotEmpty() }
    // Missing parts are skipped rather than leaving stray separators. When model, method and host
    // are all null, the result is an empty string.
    return listOfNotNull(model, methodLabel, host).joinToString(" · ")
}

// ── Facts / warnings / actions ────────────────────────────────────────

@Composable
private fun JobFactsLine(state: JobsUiState) {
    val f = state.facts
    val bits = buildList {
        f.sleepInhibit?.let { add("keeping the host awake via $it") }
        // A zero wait is hidden. toLong drops fractional seconds, so 90.7 is formatted as 90.
        f.gpuLeaseWaitedSeconds?.takeIf { it > 0.0 }?.let {
            add("waited ${WizardFormat.duration(it.toLong())} for the GPU")
        }
        if (f.gpuLeaseScope == "user") add("GPU lease is per-user only")
        if (f.suspendedSeconds > 0.0) {
            add("host slept ${WizardFormat.duration(f.suspendedSeconds.toLong())}")
        }
    }
    if (bits.isNotEmpty()) {
        Caption(bits.joinToString(" · "), modifier = Modifier.testTag("ai.training.job.facts"))
    }
    // Only the three most recent warnings are shown. The code is used when message is null, and
    // the hint is appended only when present.
    f.warnings.takeLast(3).forEach { w ->
        Caption(
            listOfNotNull(w.message ?: w.code, w.hint).joinToString(" — "),
            tone = AiStatus.Warning,
        )
    }
}

@Composable
private fun JobActionsRow(
    summary: TrainingJobSummary,
    detail: TrainingJobDetail?,
    state: JobsUiState,
    vm: TrainingJobsViewModel,
    onShowCancel: () -> Unit,
    onRetrain: (TrainingJobDetail, String) -> Unit,
    onDuplicate: (JsonObject) -> Unit,
) {
    // When busy is null, no action is running. Buttons that track busy stay enabled only for their
    // own action, so that action can show its loading state.
    val busy = state.busy
    // The flag is keyed on the job id, so an open delete prompt resets when a different job is
    // shown.
    var confirmDelete by remember(summary.id) { mutableStateOf(false) }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        when {
            summary.status.isActive -> {
                AiButton(
                    label = "Cancel…",
                    onClick = onShowCancel,
                    style = AiButtonStyle.Destructive,
                    icon = Icons.Filled.StopCircle,
                    enabled = busy == null,
                    fullWidth = false,
                    modifier = Modifier.testTag("ai.training.job.cancel"),
                )
                AiButton(
                    label = "Pause",
                    onClick = { vm.pause(summary.id) },
                    style = AiButtonStyle.Tonal,
                    icon = Icons.Filled.PauseCircle,
                    loading = busy == "pause",
                    enabled = busy == null || busy == "pause",
                    fullWidth = false,
                )
                AiButton(
                    label = "Checkpoint",
                    onClick = { vm.checkpointNow(summary.id) },
                    style = AiButtonStyle.Ghost,
                    icon = Icons.Filled.Save,
                    loading = busy == "checkpoint",
                    enabled = busy == null || busy == "checkpoint",
                    fullWidth = false,
                )
            }
            // Resume goes through onRetrain and does nothing until detail has loaded.
            summary.status == JobStatus.PAUSED -> {
                AiButton(
                    label = "Resume",
                    onClick = { detail?.let { onRetrain(it, summary.id) } },
                    style = AiButtonStyle.Brand,
                    icon = Icons.AutoMirrored.Filled.PlayArrow,
                    loading = busy == "run",
                    enabled = busy == null || busy == "run",
                    fullWidth = false,
                )
            }
        }

        // A paused job is not active, so it shows both Resume and Re-train. Unlike most actions,
        // Re-train ignores busy.
        if (detail != null && !summary.status.isActive) {
            AiButton(
                "Re-train",
                { onRetrain(detail, summary.id) },
                style = AiButtonStyle.Tonal,
                icon = Icons.Filled.Replay,
                fullWidth = false,
                modifier = Modifier.testTag("ai.training.job.retrain"),
            )
        }

        AiButton(
            "Compare",
            onClick = { vm.showCompare(summary) },
            style = AiButtonStyle.Tonal,
            icon = Icons.Filled.CompareArrows,
            enabled = busy == null,
            fullWidth = false,
            modifier = Modifier.testTag("ai.training.job.compare"),
        )

        AiButton(
            "Logs",
            { vm.selectJob(summary) },
            style = AiButtonStyle.Tonal,
            icon = Icons.Filled.Article,
            fullWidth = false,
        )

        // Duplicate needs a loaded spec, so it stays disabled until detail arrives.
        AiButton(
            label = "Duplicate",
            onClick = { detail?.spec?.let(onDuplicate) },
            style = AiButtonStyle.Ghost,
            icon = Icons.Filled.ContentCopy,
            enabled = detail?.spec != null && busy == null,
            fullWidth = false,
        )

        AiButton(
            "Save to Registry",
            onClick = { vm.showDeployCandidate(summary) },
            style = AiButtonStyle.Tonal,
            icon = Icons.Filled.CloudUpload,
            enabled = busy == null,
            fullWidth = false,
            modifier = Modifier.testTag("ai.training.job.deploy"),
        )

        AiButton(
            label = "Delete",
            onClick = { confirmDelete = true },
            style = AiButtonStyle.Destructive,
            icon = Icons.Filled.Delete,
            loading = busy == "delete",
            enabled = busy == null || busy == "delete",
            fullWidth = false,
            modifier = Modifier.testTag("ai.training.job.delete"),
        )

    }

    // The dialog is outside FlowRow so it does not take part in the row layout.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                AiButton(
                    label = "Delete",
                    onClick = { confirmDelete = false; vm.deleteSelected() },
                    style = AiButtonStyle.Destructive,
                    fullWidth = false,
                )
            },
            dismissButton = {
                AiButton(
                    label = "Cancel",
                    onClick = { confirmDelete = false },
                    style = AiButtonStyle.Tonal,
                    fullWidth = false,
                )
            },
            title = { Text("Delete job?", style = MaterialTheme.typography.titleMedium) },
            text = {
                Caption(
                    "This permanently removes ${summary.displayNameOrId} and its checkpoints from the server.",
                )
            },
        )
    }
}
