package com.seldaro.ai.agent

/** Result of a single verify pass. */
sealed interface VerifyOutcome {
    data object Ok : VerifyOutcome
    data class Failed(val errorText: String) : VerifyOutcome
    /**
     * Skipped differs from Ok because no check ran, so nothing was confirmed.
     */
    data class Skipped(val reason: String) : VerifyOutcome
}
