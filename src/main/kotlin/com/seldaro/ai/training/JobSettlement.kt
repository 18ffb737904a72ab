package com.seldaro.ai.training

/**
 * Settlement and resume semantics as code, so callers cannot re-derive them inconsistently:
 *
 * - A job is *settled* when it is terminal, or when it is INTERRUPTED *with a reason*. Without a
 *   reason the interruption is unresolved and the job is NOT settled.
 * - A job is *resumable* in place only from CANCELLED or INTERRUPTED with a checkpoint, or from
 *   FAILED when the failure is retryable and there is a checkpoint. Every other state, RUNNING
 *   included, is never in-place resumable.
 */
object JobSettlement {

    /** Settled semantics. Parked (reasoned) interruption counts as settled. */
    fun isSettled(state: JobState, parkedReason: String?): Boolean =
        state.terminal || (state == JobState.INTERRUPTED && parkedReason != null)

    /** In-place resumability semantics. */
    fun isResumable(state: JobState, failureRetryable: Boolean, hasCheckpoint: Boolean): Boolean =
        when (state) {
            // Resumability here ignores any parked reason, so a settled INTERRUPTED job resumes
            // whenever a checkpoint exists.
            JobState.CANCELLED, JobState.INTERRUPTED -> hasCheckpoint
            // A retryable FAILED job still needs a checkpoint, and a checkpoint alone never
            // resumes a non-retryable failure.
            JobState.FAILED -> failureRetryable && hasCheckpoint
            else -> false
        }
}
