package com.seldaro.ai.training.controller

/**
 * Outcome of a model promotion.
 */
sealed interface PromotionOutcome {
    /** Promotion succeeded; carries the ids of the promoted model(s). */
    data class Ok(val modelIds: List<String>) : PromotionOutcome

    /**
     * Promotion failed, described by an error [code] and a human-readable [message].
     */
    data class Failed(val code: String, val message: String) : PromotionOutcome
}
