package com.seldaro.ai.training

data class FailureCodeInfo(
    val code: String,
    val retry: RetryPolicy,
    val remedy: String,
    val severity: CodeSeverity = CodeSeverity.ERROR,
    val httpStatus: Int? = null,
) {
    /**
     * `true` for `YES`, and for `WITH_CHECKPOINT` when [hasCheckpoint]
     * is true. `NO` and `NOT_APPLICABLE` are `false`.
     */
    fun retryable(hasCheckpoint: Boolean): Boolean = when (retry) {
        RetryPolicy.YES -> true
        RetryPolicy.WITH_CHECKPOINT -> hasCheckpoint
        // There is no else branch, so adding a RetryPolicy value makes this when non-exhaustive
        // and stops compilation.
        RetryPolicy.NO, RetryPolicy.NOT_APPLICABLE -> false
    }
}
