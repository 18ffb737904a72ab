package com.seldaro.ai.db

/**
 * Stored embedding vector for one message.
 */
data class Message_embeddings(
    val messageId: String,
    val conversationId: String,
    val businessId: String,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val contentHash: String,
    val updatedAt: Long,
)
