package com.seldaro.ai.training.controller

/**
 * Typed outcome of a job run: success with produced model ids, or failure.
 */
sealed interface OwnerOutcome {
    /**
     * An empty list is still a success.
     */
    data class Succeeded(
        /** Model ids the run materialized. */
        val outputModelIds: List<String> = emptyList(),
    ) : OwnerOutcome

    /**
     * The hint is optional.
     */
    data class Failed(
        val code: String,
        val message: String,
        val hint: String? = null,
    ) : OwnerOutcome
}
