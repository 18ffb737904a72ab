/*
 * Serializable holder for one actions-executed delta; decoding a payload without that key yields
 * zero.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrevWindowComparison(
    @SerialName("actionsExecutedDelta") val actionsExecutedDelta: Long = 0,
)
