package com.seldaro.ai.viewmodel

/** One chat of the agent view, as listed beside the conversation. */
data class ConversationSession(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Int = 0,
    val privateMode: Boolean = false,
)
