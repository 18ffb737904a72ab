/*
 * Immutable value holding one message's fields; toolName and toolCallsJson are the only nullable
 * ones.
 */
package com.seldaro.ai.db

data class ConversationMessageRecord(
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
