package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue

/**
 * Exception whose [code] is one of the [FailureCodes]; [hint] and [retryable]
 * default to that code's remedy and retry policy. [toFailure] converts it to a
 * [JobFailure].
 */
class TrainingException(
    val code: String,
    message: String,
    val hint: String? = FailureCodes.ALL[code]?.remedy,
    val retryable: Boolean = FailureCodes.ALL[code]?.retry == RetryPolicy.YES,
    /** Structured validation issues. */
    val issues: List<SpecIssue> = emptyList(),
    val status: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Exception.message is nullable, so the code stands in for a missing message. The status and
     * issues are not carried into the JobFailure.
     */
    fun toFailure(): JobFailure = JobFailure(code, message ?: code, retryable, hint = hint)
}
