package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList

class AppDataRepositoryImpl : AppDataRepository {
  override suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> =
    q.listMessageImagesForConversation(conversationId).awaitAsList().map {
      MessageImageRecord(it.id, it.messageId, it.conversationId, it.ordinal, it.mediaType, it.byteSize, it.filePath, it.base64, it.createdAt)
    }

  /**
   * Rows with a null filePath are skipped, so this can return fewer paths than there are images.
   */
  override suspend fun messageImagePathsForConversation(conversationId: String): List<String> =
    q.messageImagePathsForConversation(conversationId).awaitAsList().mapNotNull { it.filePath }

  override suspend fun deleteMessageImagesForConversation(conversationId: String) {
    q.deleteMessageImagesForConversation(conversationId)
  }

  override suspend fun upsertMessageEmbedding(
    messageId: String, conversationId: String, businessId: String,
    model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long,
  ) {
    q.upsertMessageEmbedding(messageId, conversationId, businessId, model, dims, vector, contentHash, updatedAt)
  }

  override suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow> =
    q.messageEmbeddingHashes(conversationId).awaitAsList()
      .map { MessageEmbeddingHashRow(it.messageId, it.contentHash, it.model) }

  /**
   * A conversation id takes precedence and the business id is then ignored. With both null, the
   * result is an empty list and nothing is queried.
   */
  override suspend fun listMessageEmbeddings(conversationId: String?, businessId: String?): List<MessageEmbeddingRecord> =
    when {
      conversationId != null -> q.listMessageEmbeddingsForConversation(conversationId).awaitAsList()
        .map { MessageEmbeddingRecord(it.messageId, it.model, it.dims, it.vector, it.conversationId, it.seq, it.turnId, it.role, it.content) }
      businessId != null -> q.listMessageEmbeddingsForBusiness(businessId).awaitAsList()
        .map { MessageEmbeddingRecord(it.messageId, it.model, it.dims, it.vector, it.conversationId, it.seq, it.turnId, it.role, it.content) }
      else -> emptyList()
    }

  override suspend fun deleteMessageEmbeddingsForConversation(conversationId: String)  {
    q.deleteMessageEmbeddingsForConversation(conversationId)
  }

  /**
   * The cast to T is erased at runtime, so the original throwable is thrown unchanged rather than
   * wrapped. The function never returns; the RuntimeException return type only lets callers write
   * `throw rethrow(e)`.
   */
  private fun <T : Throwable> rethrow(error: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    throw error as T
  }
}
