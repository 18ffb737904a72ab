package com.seldaro.ai.training

/**
 * Every field defaults, so an empty context means a first-attempt TRAIN job with no checkpoint,
 * failure or parked reason, an unpurged run dir and a long-lived owner.
 */
data class TransitionContext(
    /** Which lifecycle this job runs. */
    val kind: JobKind = JobKind.TRAIN,
    /** The attempt the job is on (1-based). */
    val attempt: Int = 1,
    /** An override phase to display. */
    val phase: String? = null,
    /** The reason a stopping state is entered. */
    val stopReason: StopReason? = null,
    /** Whether a durable rollback point exists. */
    val hasCheckpoint: Boolean = false,
    /** The machine failure code. */
    val failureCode: String? = null,
    /** The machine retryable flag paired with [failureCode]. */
    val failureRetryable: Boolean = false,
    /** The typed reason the job is parked. */
    val parkedReason: ParkedReason? = null,
    /** Whether the run dir has been purged. */
    val purged: Boolean = false,
    /** Whether the submitting device persists a durable local job record. */
    val longLivedOwner: Boolean = true,
)
