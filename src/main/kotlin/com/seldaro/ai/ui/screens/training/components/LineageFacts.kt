package com.seldaro.ai.ui.screens.training.components

/**
 * Optional extra facts for a lineage node: loss numbers and a feedback count.
 * Every field is null when it isn't known.
 */
data class LineageFacts(
    val evalLoss: Double? = null,
    val baselineEvalLoss: Double? = null,
    val feedbackCount: Int? = null,
)
