/*
 * Embedding of one message alongside its conversation position and text.
 */
package com.seldaro.ai.db

data class ListMessageEmbeddingsForBusiness(
    val messageId: String,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val conversationId: String,
    val seq: Long,
    val turnId: String,
    val role: String,
    val content: String
)
