/*
 * Embeds the user and assistant messages of one conversation whose stored vector is missing, built
 * from different text, or made by another model, and upserts the encoded vectors. A mutex lets
 * only one run at a time read the stored hashes and write new vectors. Messages are queued in
 * batches and sent to the active provider. After the first failed batch, every later message that
 * needs work is counted as pending instead of being embedded.
 */
package com.seldaro.ai.indexer

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.util.sha256Hex
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Conversation embedding. Embeds every message of a conversation that doesn't yet have an up-to-date
 * vector for the active embedding model.
 *
 * Gated on the "embeddings_enabled" setting. Fail-soft: an embed error defers the batch instead of
 * crashing. Only user/assistant messages are embedded; other roles are skipped.
 */
class ConversationEmbeddingIndexer(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    private val settings: Settings,
    private val businessId: () -> String = { "" },
) {
    // skipped is true only when the setting is off or no provider is active. embedded counts
    // stored vectors, and pending counts messages left for a later run.
    data class RunSummary(val skipped: Boolean, val providerId: String? = null, val embedded: Int = 0, val pending: Int = 0)

    private val runMutex = Mutex()

    suspend fun embedConversation(conversationId: String): RunSummary {
        if (!settings.getBoolean("embeddings_enabled", true)) return RunSummary(skipped = true)
        val provider = registry.active(forceRefresh = true) ?: return RunSummary(skipped = true)
        val model = provider.model
        val biz = businessId()
        return runMutex.withLock {
            // Maps each message id to its stored hash and model, which are used for the up-to-date
            // check below.
            val existing = repository.messageEmbeddingHashes(conversationId).associateBy { it.messageId }
            val messages = repository.listConversationMessages(conversationId)
                .filter { it.role == "USER" || it.role == "ASSISTANT" }
            var embedded = 0
            var pending = 0
            var aborted = false
            // Work is embedded in fixed-size batches, and the total per run is capped.
            val batch = ArrayList<Triple<String, String, String>>(BATCH_SIZE)
            // If the call throws, the whole batch is counted as pending and aborted is set. If the
            // provider returns fewer vectors than texts, the unmatched messages are counted
            // neither as embedded nor as pending.
            suspend fun flushBatch() {
                if (batch.isEmpty()) return
                val vectors = try {
                    provider.embed(batch.map { it.second })
                } catch (e: Exception) {
                    Logger.w(TAG, "embed batch failed (${provider.id}): ${e.message} — deferring ${batch.size}")
                    pending += batch.size
                    aborted = true
                    batch.clear()
                    return
                }
                // One timestamp is shared by every row written from this batch.
                val ts = Clock.System.now().toEpochMilliseconds()
                // Vectors are matched to batch entries by index.
                batch.forEachIndexed { i, (messageId, _, hash) ->
                    val vector = vectors.getOrNull(i) ?: return@forEachIndexed
                    repository.upsertMessageEmbedding(
                        messageId = messageId,
                        conversationId = conversationId,
                        businessId = biz,
                        model = model,
                        dims = vector.size.toLong(),
                        vector = VectorCodec.encode(vector),
                        contentHash = hash,
                        updatedAt = ts,
                    )
                    embedded++
                }
                batch.clear()
            }
            for (message in messages) {
                if (message.content.isBlank()) continue
                // Embed role + content so the vector carries speaker context.
                val textToEmbed = "${message.role.lowercase()}: ${message.content}"
                // The hash is taken before truncation, so an edit past the character cap still
                // counts as a change.
                val contentHash = textToEmbed.sha256Hex()
                val current = existing[message.id]
                // A change of model also forces a new embedding, even when the hash matches.
                if (current != null && current.contentHash == contentHash && current.model == model) continue // up to date
                // Queued items count toward the cap. With 510 embedded and 2 queued, 510 + 2 = 512
                // reaches the cap, so the next message is counted as pending.
                if (aborted || embedded + batch.size >= MAX_MESSAGES_PER_RUN) { pending++; continue }

                batch.add(Triple(message.id, textToEmbed.take(MAX_CHARS_PER_MESSAGE), contentHash))
                if (batch.size >= BATCH_SIZE) flushBatch()
            }
            // After an abort the batch is already empty, so nothing is left to flush.
            if (!aborted) flushBatch() // embed whatever remains
            RunSummary(skipped = false, providerId = provider.id, embedded = embedded, pending = pending)
        }
    }

    companion object {
        private const val TAG = "ConversationEmbeddingIndexer"
        /** Max messages embedded per run; the rest are counted as pending. */
        const val MAX_MESSAGES_PER_RUN = 512
        /** Texts embedded per provider call. */
        const val BATCH_SIZE = 16
        /** Per-message cap on the text sent to the embedder. */
        const val MAX_CHARS_PER_MESSAGE = 2_000
    }
}
