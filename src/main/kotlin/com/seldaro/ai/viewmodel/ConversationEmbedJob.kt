package com.seldaro.ai.viewmodel

import com.seldaro.ai.indexer.ConversationEmbeddingIndexer

/**
 * Waits 1.5s, then runs the indexer's `embedConversation` for the
 * conversation; failures are ignored.
 */
class ConversationEmbedJob(private val indexer: ConversationEmbeddingIndexer, private val conversationId: String) {
    suspend operator fun invoke() {
        // The delay sits outside `runCatching`, so cancelling during the wait stops the job before
        // the indexer runs.
        kotlinx.coroutines.delay(1_500)
        runCatching {
            indexer.embedConversation(conversationId)
        }
    }
}
