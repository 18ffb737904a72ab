/*
 * Holds return summaries and a total count, defaulting to empty and zero.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class ReturnsListPayload(
    val returns: List<AiReturnSummary> = emptyList(),
    val total: Int = 0,
)
