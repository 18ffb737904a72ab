package com.seldaro.ai.llama

/** Per-request sampling overrides. */
data class ChatParams(
    val maxTokens: Int? = null,
    val temperature: Float = 0.7f,
    val stop: List<String> = emptyList(),
    /**
     * Per-request LoRA scale overrides, as an index→scale map. Null means "use the configured scales".
     */
    val loraScales: Map<Int, Float>? = null,
)
