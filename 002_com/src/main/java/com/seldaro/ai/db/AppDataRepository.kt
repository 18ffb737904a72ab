/*
 * Turns a stored conversation message row into a ConversationMessageRecord.
 */
package com.seldaro.ai.db

/**
 * Copies each column into the field of the same name without changing any value.
 */
internal fun Conversation_messages.toMessageRecord(): ConversationMessageRecord =
  ConversationMessageRecord(
    id = id,
    conversationId = conversationId,
    seq = seq,
    turnId = turnId,
    role = role,
    content = content,
    toolName = toolName,
    toolCallsJson = toolCallsJson,
    createdAt = createdAt,
  )
