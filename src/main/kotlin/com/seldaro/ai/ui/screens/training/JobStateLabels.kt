package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiStatus

/**
 * Human wording for job/state/backend enums: never show raw constants
 * like `hf-cpu` or `EXPORT` to the user.
 */
object JobStateLabels {

    /** Badge label for a job's state. */
    fun text(summary: TrainingJobSummary): String = when (summary.state) {
        JobState.QUEUED -> "Queued"
        JobState.STARTING -> "Starting"
        JobState.RUNNING -> "Running"
        JobState.STOPPING -> "Stopping"
        JobState.FINALIZING -> "Finalizing"
        JobState.SUCCEEDED -> "Succeeded"
        JobState.FAILED -> "Failed"
        JobState.CANCELLED -> "Cancelled"
        // The only label that depends on more than the state: a settled interruption reads as
        // paused.
        JobState.INTERRUPTED -> if (summary.settled) "Paused" else "Interrupted"
    }

    /**
     * QUEUED, STARTING and CANCELLED fall to Neutral, as does any state added later, with no
     * compile error.
     */
    fun status(state: JobState): AiStatus = when (state) {
        JobState.SUCCEEDED -> AiStatus.Success
        JobState.FAILED -> AiStatus.Danger
        JobState.RUNNING, JobState.FINALIZING -> AiStatus.Info
        JobState.STOPPING, JobState.INTERRUPTED -> AiStatus.Warning
        else -> AiStatus.Neutral
    }

    /** Friendly name for a [JobKind]. */
    fun kind(kind: JobKind): String = when (kind) {
        JobKind.TRAIN -> "Training"
        JobKind.EVAL -> "Compare"
        JobKind.EXPORT -> "Conversion"
        JobKind.PROVISION -> "Runtime setup"
        JobKind.IMPORT -> "Import"
    }

    /** Friendly backend label: `hf-cpu` → `CPU`, `mlx` → `MLX`. */
    fun backend(backend: String?): String = when (backend) {
        // Unknown backend ids pass through unchanged.
        null -> "backend pending"
        "hf-cpu" -> "CPU"
        "hf-cuda" -> "CUDA"
        "hf-rocm" -> "ROCm"
        "mlx" -> "MLX"
        else -> backend
    }
}
