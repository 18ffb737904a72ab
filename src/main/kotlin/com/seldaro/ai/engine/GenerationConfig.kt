package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sampling settings sent with a `/predict` request; zero disables top-p, top-k and the penalty. */
@Serializable
data class GenerationConfig(
    @SerialName("max_tokens") val maxTokens: Int = 512,
    val temperature: Double = 0.7,
    @SerialName("top_p") val topP: Double = 0.95,
    @SerialName("top_k") val topK: Int = 40,
    @SerialName("repeat_penalty") val repeatPenalty: Double = 1.1,
    @SerialName("stop") val stopStrings: List<String>? = null,
    @SerialName("timeout_seconds") val timeoutSeconds: Int = 60,
    val seed: Long? = null,
)
