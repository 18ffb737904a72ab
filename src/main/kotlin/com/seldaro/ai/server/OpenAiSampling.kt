package com.seldaro.ai.server

/**
 * Inference options from the body's OpenAI sampling fields:
 * `max_tokens`, `temperature`, `stop`.
 */
internal data class OpenAiSampling(
    val maxTokens: Int?,
    val temperature: Double,
    val stop: List<String>,
)
