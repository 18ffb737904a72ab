package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    override suspend fun deleteEmbeddingsForFile(fileId: Long) {
        Q.deleteEmbeddingsForFile(fileId)
    }

    override suspend fun countEmbeddings(): Long =
        Q.countEmbeddings().awaitAsOne()

    // -------------------
    // Conversations
    // -------------------

    override suspend fun upsertConversation(
        id: String,
        title: String,
        createdAt: Long,
        updatedAt: Long,
        messageCount: Long,
        businessId: String,
        workspaceId: String,
    ) {
        Q.upsertConversation(
            id,
            title,
            createdAt,
            updatedAt,
            messageCount,
            businessId,
            workspaceId,
        )
    }

    override suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long) {
        // Here id is passed last, after the new values, unlike the method's own parameter order.
        Q.updateConversationTitle(title, updatedAt, id)
    }


    override suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long) {
        Q.updateConversationCount(messageCount, updatedAt, id)
    }

    override suspend fun listConversations(): List<ConversationRecord> =
        Q.listConversations().awaitAsList().map { row ->
            ConversationRecord(
                id = row.id,
                title = row.title,
                createdAt = row.createdAt,
                updatedAt = row.updatedAt,
                messageCount = row.messageCount,
                businessId = row.businessId,
                workspaceId = row.workspaceId,
                isPrivateMode = row.private_mode != 0L,
            )
        }

    /**
     * A missing conversation or a null flag reads as not private.
     */
    override suspend fun getConversationPrivateMode(id: String): Boolean =
        (Q.getConversationPrivateMode(id).awaitAsOneOrNull() ?: 0L) != 0L

    override suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {
        // The flag is stored as 1 or 0; reads treat any nonzero value as private.
        Q.setConversationPrivateMode(if (privateMode) 1L else 0L, updatedAt, id)
    }

    override suspend fun deleteConversation(id: String) {
        // The transaction makes the four deletes all-or-nothing, so a failure never leaves a
        // conversation with only part of its messages.
        database.transaction {
            // Delete message-linked rows BEFORE deleting messages.
            Q.deleteMessageImagesForConversation(id)
            Q.deleteMessageEmbeddingsForConversation(id)
            Q.deleteMessagesForConversation(id)
            // The conversation row goes last, once nothing linked to it remains.
            Q.deleteConversation(id)
        }
    }
}
