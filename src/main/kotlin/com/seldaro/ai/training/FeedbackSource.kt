/*
 * Serializable pairing of a model name with its feedback export format.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSource(
    val model: String,
    val format: FeedbackExportFormat
)
