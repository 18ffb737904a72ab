package com.seldaro.ai.ai

/**
 * Every field has a default, so ChatChunk() has empty content and done false.
 */
data class ChatChunk(
    val content: String = "",
    val toolCalls: List<ToolCallData>? = null,
    val done: Boolean = false,
    val finishReason: String? = null,
    val media: List<GeneratedMedia> = emptyList()
)
