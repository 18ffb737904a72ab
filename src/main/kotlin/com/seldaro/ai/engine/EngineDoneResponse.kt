package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Generation statistics reported by the engine when it is done. */
@Serializable
data class EngineDoneResponse(
    @SerialName("total_tokens")       val totalTokens: Int,
    @SerialName("prompt_tokens")      val promptTokens: Int,
    @SerialName("tokens_per_second")  val tokensPerSecond: Double,
    @SerialName("latency_ms")         val latencyMs: Double
)
