package com.seldaro.ai.db

/**
 * Image attached to a message. The bytes are referenced by `filePath`
 * or held inline as `base64`; both are nullable.
 */
data class Message_images(
    val id: String,
    val messageId: String,
    val conversationId: String,
    val ordinal: Long,
    val mediaType: String,
    val byteSize: Long,
    val filePath: String?,
    val base64: String?,
    val createdAt: Long,
)
