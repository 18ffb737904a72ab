package com.seldaro.ai.db

/**
 * Image id and file path, without the inline data.
 */
data class MessageImagePathsForConversation(
    val id: String,
    val filePath: String,
)
