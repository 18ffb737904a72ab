package com.seldaro.ai.training.inference

import com.seldaro.ai.engine.inference.ModelLoadException

/**
 * A classified model load failure. Carries the public error code, the
 * operator-facing message, and an optional hint + evidence for richer
 * surfaces. [toException] maps it onto `ModelLoadException`.
 */
data class ClassifiedLoadError(
    val code: String,
    val message: String,
    val hint: String? = null,
    /** Evidence line behind the classification — for logs/Debug. */
    val evidence: String? = null,
    /** The detected architecture, for diagnostics. Null when unknown. */
    val arch: String? = null,
) {
    /**
     * Only code, message, hint and cause reach the exception; evidence and arch stay on this
     * object alone.
     */
    fun toException(cause: Throwable? = null): ModelLoadException =
        ModelLoadException(code, message, hint, cause)
}
