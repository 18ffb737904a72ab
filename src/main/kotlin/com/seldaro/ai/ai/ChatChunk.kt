package com.seldaro.ai.ai

/**
 * One streamed piece of a provider's reply. Every field has a default, so ChatChunk() has empty
 * text and is not complete. Providers that stream tool calls one by one set [toolCall]; those that
 * parse them from the whole reply set [toolCalls] on the complete chunk.
 */
data class ChatChunk(
    val text: String = "",
    val toolCalls: List<ToolCallData>? = null,
    val isComplete: Boolean = false,
    val finishReason: String? = null,
    val toolCall: ToolCallData? = null,
    val usage: TokenUsage? = null,
    val attachments: List<GeneratedMedia> = emptyList(),
) {
    /** The chunk's text, under the name its readers use. */
    val content: String get() = text

    /** Whether this is the last chunk, under the name its readers use. */
    val done: Boolean get() = isComplete
}
