package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ParkedReason
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.serialization.json.JsonPrimitive

object JobActions {

    /** Cancel reaches every live or interrupted state. */
    fun canCancel(job: TrainingJobSummary): Boolean = when (job.state) {
        JobState.QUEUED, JobState.STARTING, JobState.RUNNING,
        JobState.STOPPING, JobState.INTERRUPTED -> true
        else -> false
    }

    /** Resume: an interrupted job always; a failed/cancelled train only when
     *  the job is marked resumable. */
    fun canResume(job: TrainingJobSummary): Boolean = when (job.state) {
        JobState.INTERRUPTED -> true
        // Failed or cancelled jobs need both the TRAIN kind and the resumable flag. Interrupted
        // jobs resume whatever their kind.
        JobState.CANCELLED, JobState.FAILED -> job.kind == JobKind.TRAIN && job.resumable
        else -> false
    }

    /**
     * A resume override that HALVES the per-device batch size while doubling
     * gradient accumulation — the effective batch is preserved. Only
     * meaningful as a resume override of the job's own resolved recipe.
     * Null unless the job stopped for memory and can be resumed, the batch
     * size is even and at least 2, and the doubled accumulation stays within
     * 1024.
     */
    fun smallerBatchResume(
        job: TrainingJobSummary,
        /** The job's resolved request, if known. */
        resolved: kotlinx.serialization.json.JsonObject?,
    ): ResumeOverrides? {
        // Memory-pressure signals; the last one applies only while the job is
        // parked for repeated resource failures.
        val code = job.failure?.code
        // The parked-reason signal counts only while the job is INTERRUPTED; any other state needs
        // one of the three failure codes.
        val memoryFailed = code == "oom" ||
            code == "resource_exhausted" ||
            code == "killed_by_os" ||
            (job.state == JobState.INTERRUPTED && job.parkedReason ==
                ParkedReason.REPEATED_RESOURCE_FAILURE.wire)
        // A memory failure alone is not enough, since the override is only returned when canResume
        // also allows the job.
        if (!memoryFailed || !canResume(job)) return null
        val hp = resolved?.get("hyperparameters") as? kotlinx.serialization.json.JsonObject
            ?: return null
        // Reading `content` accepts both 8 and "8". A missing or non-integer batch size gives
        // null, while missing accumulation defaults to 1.
        val batch = (hp["per_device_batch_size"] as? JsonPrimitive)?.content?.toIntOrNull()
            ?: return null
        val accum = (hp["gradient_accumulation_steps"] as? JsonPrimitive)?.content?.toIntOrNull()
            ?: 1
        // For example, batch 8 with accumulation 4 becomes 4 and 8, keeping the effective batch at
        // 32. Odd batches cannot halve exactly. Accumulation 512 may double to 1024, but 513 is
        // rejected.
        if (batch < 2 || batch % 2 != 0 || accum * 2 > 1024) return null
        return ResumeOverrides(
            perDeviceBatchSize = batch / 2,
            gradientAccumulationSteps = accum * 2,
        )
    }

    /** Re-export: only a failed job whose failure code is export-retryable. */
    fun canRetryExport(job: TrainingJobSummary): Boolean =
        job.state == JobState.FAILED && FailureCodes.isExportRetryable(job.failure?.code)

    /** Register-again: only a job that failed with `register_failed`. */
    fun canRetryRegistration(job: TrainingJobSummary): Boolean =
        job.state == JobState.FAILED && job.failure?.code == "register_failed"

    /** Delete is only legal on a settled row. */
    fun canDelete(job: TrainingJobSummary): Boolean = job.settled

    /** Resume wording for the job's resume fidelity. */
    fun resumeLabel(job: TrainingJobSummary): String = when (job.resumeFidelity) {
        // With no fidelity reported, the wording falls back to the resumable flag.
        null -> if (job.resumable) "Resume" else "Resume (from start — no checkpoint)"
        com.seldaro.ai.training.ResumeFidelity.EXACT -> "Resume (exact)"
        com.seldaro.ai.training.ResumeFidelity.WARM_START -> "Resume (warm start)"
        com.seldaro.ai.training.ResumeFidelity.WEIGHTS_ONLY -> "Resume (weights only)"
    }
}
