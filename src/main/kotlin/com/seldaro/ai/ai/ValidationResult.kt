package com.seldaro.ai.ai

/**
 * Outcome of a provider credential validation attempt.
 */
sealed class ValidationResult {
    data object Success : ValidationResult()

    /**
     * isTransient defaults to false, so a Failure given only a reason counts as permanent.
     */
    data class Failure(
        val reason: String,
        /** True when the failure is plausibly transient. */
        val isTransient: Boolean = false,
    ) : ValidationResult()
}
