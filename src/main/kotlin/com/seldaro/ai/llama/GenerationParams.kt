package com.seldaro.ai.llama

/** Sampling settings for one [LlamaEngine.generate] call. */
data class GenerationParams(
    val maxTokens: Int = 512,
    val temperature: Float = 0.7f,
    val topK: Int = 40,
    val topP: Float = 0.95f,
    val stopSequences: List<String> = emptyList(),
)
