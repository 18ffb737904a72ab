/*
 * Immutable conversation value; privateMode is a Boolean that defaults to false when a caller
 * omits it.
 */
package com.seldaro.ai.db

data class ConversationRecord(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messageCount: Long,
    val businessId: String,
    val workspaceId: String,
    val privateMode: Boolean = false,
)
