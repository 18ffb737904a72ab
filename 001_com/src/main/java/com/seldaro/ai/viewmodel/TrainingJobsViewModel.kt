package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainingException

/** Error token for a failure that is not a [TrainingException]. */
const val UNEXPECTED_ERROR = "unexpected_error"

/** Map any thrown value to a [JobFailure], keeping a usable message. */
fun failureOf(e: Throwable): JobFailure = when (e) {
    is TrainingException -> e.toFailure()
    else -> JobFailure(
        error = UNEXPECTED_ERROR,
        // Never leave the failure message blank — fall back to the
        // exception type so the job card always explains what happened.
        message = e.message ?: e::class.simpleName ?: "unexpected error",
        retryable = true,
        userAction = "Try again; if it keeps failing, the app log (Logs & Diagnostics) has the details.",
    )
}
