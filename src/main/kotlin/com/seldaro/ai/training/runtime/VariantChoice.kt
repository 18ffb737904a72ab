package com.seldaro.ai.training.runtime

/** The variant decision: a chosen variant with its pins, or the reason none was chosen. */
sealed interface VariantChoice {
    /**
     * note defaults to null, so a choice can carry pins without one.
     */
    data class Chosen(val key: String, val pins: LlamaVariantPins, val note: String? = null) : VariantChoice
    data class None(val reason: String) : VariantChoice
}
