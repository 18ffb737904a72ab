/*
 * A query row pairing one message's stored embedding (model, dims, raw vector bytes) with that
 * message's conversation, sequence, turn, role and content.
 */
package com.seldaro.ai.db

data class ListMessageEmbeddingsForConversation(
  public val messageId: String,
  public val model: String,
  public val dims: Long,
  public val vector: ByteArray,
  public val conversationId: String,
  public val seq: Long,
  public val turnId: String,
  public val role: String,
  public val content: String,
)
