package com.seldaro.ai.ui.screens.training.components

/**
 * One output to rate: the generated text plus the id of the variant that
 * produced it.
 */
data class SampleOutput(
    val variant: String,
    val text: String,
    val modelId: String?,
    val compareModelId: String? = null,
    /** Why this output can't be rated, or null if it can. */
    val notRatableReason: String? = null,
)
