/*
 * Token counts read from snake_case JSON keys; a missing key decodes as zero.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineEmbeddingsUsage(
    @SerialName("prompt_tokens") val promptTokens: Int = 0,
    @SerialName("total_tokens") val totalTokens: Int = 0
)
