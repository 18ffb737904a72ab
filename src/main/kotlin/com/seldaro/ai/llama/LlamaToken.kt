package com.seldaro.ai.llama

/** One generated piece; the last one of a run has [isFinal] set and names why it stopped. */
data class LlamaToken(
    val text: String,
    val isFinal: Boolean = false,
    val finishReason: String? = null,
)
