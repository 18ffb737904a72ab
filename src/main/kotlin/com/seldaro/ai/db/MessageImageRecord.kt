package com.seldaro.ai.db

/**
 * Full image row, including the optional inline base64 copy.
 */
data class MessageImageRecord(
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
