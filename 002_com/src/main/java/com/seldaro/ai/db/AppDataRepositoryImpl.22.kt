package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

@StabilityInferred(parameters = 0)
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
) : AppDataRepository {

    override suspend fun insertConversationMessage(
        id: String,
        conversationId: String,
        seq: Long,
        turnId: String,
        role: String,
        content: String,
        toolName: String?,
        toolCallsJson: String?,
        createdAt: Long,
    ) {
        q.insertConversationMessage(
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
    }

    override suspend fun listConversationMessages(
        conversationId: String,
    ): List<ConversationMessageRecord> =
        q.listConversationMessages(conversationId).awaitAsList().map { it.toMessageRecord() }

    override suspend fun persistedMessageIds(conversationId: String): Set<String> =
        q.persistedMessageIds(conversationId).awaitAsList().toSet()

    override suspend fun maxSeqForConversation(conversationId: String): Long =
        q.maxSeqForConversation(conversationId).awaitAsOne().maxSeq ?: -1L

    override suspend fun clearConversationMessages(conversationId: String) {
        // Images + embeddings + messages together, so clearing a conversation
        // doesn't orphan any of the three.
        database.transaction {
            q.deleteMessageImagesForConversation(conversationId)
            q.deleteMessageEmbeddingsForConversation(conversationId)
            q.deleteMessagesForConversation(conversationId)
        }
    }

    override suspend fun searchConversationMessages(
        query: String,
        conversationId: String?,
        limit: Long,
    ): List<ConversationMessageRecord> {
        // Query is wrapped for a substring LIKE match; % or _ typed by the user still act as
        // wildcards, and an empty query matches every message up to limit.
        val pattern = "%$query%"
        val rows =
            if (conversationId != null) {
                q.searchConversationMessagesInConversation(conversationId, pattern, limit)
                    .awaitAsList()
            } else {
                q.searchConversationMessages(pattern, limit).awaitAsList()
            }
        return rows.map { it.toMessageRecord() }
    }

    override suspend fun insertMessageImage(record: MessageImageRecord) {
        q.insertMessageImage(
            id = record.id,
            messageId = record.messageId,
            conversationId = record.conversationId,
            ordinal = record.ordinal,
            mediaType = record.mediaType,
            byteSize = record.byteSize,
            filePath = record.filePath,
            base64 = record.base64,
            createdAt = record.createdAt,
        )
    }

}
