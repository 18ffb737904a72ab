/*
 * Same fields as ConversationRecord, except private_mode is a required Long rather than a
 * defaulted Boolean.
 */
package com.seldaro.ai.db

data class Conversations (
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Long,
    val businessId: String,
    val workspaceId: String,
    val private_mode: Long,
)
