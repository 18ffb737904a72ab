package com.seldaro.ai.training.runtime

import com.seldaro.ai.runtime.FetchResult
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ProvisionProgress

/**
 * A failure the provisioner already classified, with the step it happened in.
 */
class ProvisionFailure(
    val code: String,
    override val message: String,
    val step: ProvisionStep,
    val retryable: Boolean = FailureCodes.retryable(code, false),
    val stderrTail: String? = null,
) : Exception(message) {

    /**
     * [step] is not carried into the progress event.
     */
    fun toProgress(): ProvisionProgress.Failed =
        ProvisionProgress.Failed(code, message, retryable, stderrTail)

    companion object {
        /**
         * A [FetchResult.Failed] reclassified for the training taxonomy: transport
         * `integrity_mismatch` stays `integrity_mismatch` and is never retryable; anything
         * else surfaces as [fallbackCode] with its message and retryability.
         */
        fun fromFetch(
            failed: FetchResult.Failed,
            what: String,
            step: ProvisionStep,
            fallbackCode: String = "download_failed",
        ): ProvisionFailure {
            // Only `integrity_mismatch` keeps its transport code; every other fetch code is
            // replaced by [fallbackCode].
            val code = if (failed.code == "integrity_mismatch") {
                "integrity_mismatch"
            } else {
                fallbackCode
            }
            // Integrity failures are never retryable, even if the fetch said they were. Other
            // codes keep the fetch's retryability, not the [FailureCodes] default.
            val retryable = code != "integrity_mismatch" && failed.retryable
            return ProvisionFailure(code, "$what: ${failed.message}", step, retryable)
        }
    }
}
