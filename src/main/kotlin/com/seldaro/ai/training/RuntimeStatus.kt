package com.seldaro.ai.training

/**
 * Provisioning lifecycle of the training runtime. When Failed is built without an explicit
 * retryable flag, the flag is taken from FailureCodes.retryable for its code.
 */
sealed interface RuntimeStatus {
    /** Nothing installed. */
    data object Absent : RuntimeStatus

    /**
     * Provisioning in flight — [step] is the human-readable label, [progress]
     * the structured download progress (null while a step has no byte progress).
     */
    data class Provisioning(
        val profile: String,
        val step: String,
        val progress: ProvisionProgress? = null,
    ) : RuntimeStatus

    /** Runtime ready. [devOverride] marks a developer override. */
    data class Ready(
        val profile: String,
        val trainerVersion: String,
        val lockSha256: String,
        val devOverride: Boolean = false,
    ) : RuntimeStatus

    /** Last provision failed; [retryable] defaults to what [FailureCodes] says for [code]. */
    data class Failed(
        val code: String,
        val message: String,
        val retryable: Boolean = FailureCodes.retryable(code, false),
    ) : RuntimeStatus
}
