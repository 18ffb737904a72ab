/*
 * Chat messages as a closed set of four variants, each fixing its own role string so callers never
 * pass one; being sealed, a `when` over them can be exhaustive.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.agent.ContentProvenance

/**
 * Unified chat message abstraction.
 * Supports text, images, media attachments, and tool calls.
 */
sealed class ChatMessage {
    abstract val role: String

    data class System(val content: String) : ChatMessage() {
        override val role = "system"
    }

    data class User(
        val content: String,
        val images: List<ImageContent> = emptyList(),
        val attachments: List<MediaAttachment> = emptyList(),
    ) : ChatMessage() {
        override val role = "user"
    }

    data class Assistant(
        val content: String = "",
        val toolCalls: List<ToolCallData>? = null,
    ) : ChatMessage() {
        override val role = "assistant"
    }

    data class Tool(
        val content: String,
        val toolCallId: String? = null,
        val toolName: String? = null,
        val provenance: ContentProvenance = ContentProvenance.Trusted,
        val providerId: String? = null,
    ) : ChatMessage() {
        override val role = "tool"
    }
}
