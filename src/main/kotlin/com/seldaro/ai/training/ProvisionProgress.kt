/*
 * Models provisioner progress as a sealed set of data classes, so a consumer's when over
 * ProvisionProgress can cover every case. The cases are step position, transfer amounts, warnings,
 * completion and failures.
 */
package com.seldaro.ai.training

/**
 * Typed provisioner progress: named steps, transfers, warnings, completion
 * and failures.
 */
public sealed interface ProvisionProgress {
    public data class Step(
        public val name: String,
        public val index: Int,
        public val total: Int,
        public val message: String? = null,
    ) : ProvisionProgress

    /**
     * A null total gives done no upper bound, so a fraction of progress cannot be computed from
     * it. The unit defaults to bytes.
     */
    public data class Transfer(
        public val what: String,
        public val done: Long,
        public val total: Long?,
        public val unit: String = "bytes",
    ) : ProvisionProgress

    public data class Warning(
        public val code: String,
        public val message: String,
    ) : ProvisionProgress

    public data class Done(public val detail: String? = null) : ProvisionProgress

    /** @param retryable defaults to the [FailureCodes] value for [code]. */
    public data class Failed(
        public val code: String,
        public val message: String,
        public val retryable: Boolean = FailureCodes.retryable(code, false),
        public val stderrTail: String? = null,
    ) : ProvisionProgress
}
