/*
 * Same fields and types as ConversationMessageRecord, but a separate data class, so their
 * instances never compare equal.
 */
package com.seldaro.ai.db

data class Conversation_messages (
    val id: String,
    val conversationId: String,
    val seq: Long,
    val turnId: String,
    val role: String,
    val content: String,
    val toolName: String?,
    val toolCallsJson: String?,
    val createdAt: Long,
)
