package com.seldaro.ai.indexer

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.util.sha256Hex
import kotlin.time.Clock
import kotlinx.coroutines.yield

/**
 * Background embedding pipeline.
 *
 * It tops up missing or stale chunk vectors for every file in a directory, then backfills the
 * ANN index from the vectors already stored so SQL-side top-K has something to search.
 *
 * Incremental by construction:
 *  - **Content hash.** Each chunk's text is SHA-256'd; a stored row whose hash and model still
 *    match means the chunk is unchanged since it was last embedded — skipped.
 *  - **Provider identity.** Rows are scoped to `provider.model`; switching providers triggers
 *    re-embeds because `model` differs from anything stored.
 *  - **Capped burst.** Per-run chunk budget ([MAX_CHUNKS_PER_RUN]); over-budget chunks count as
 *    `pending` and are picked up by the next run.
 */
class EmbeddingIndexer(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    private val settings: Settings,
    private val vectorIndex: VectorIndex? = null,
) {
    data class RunSummary(
        val skipped: Boolean,
        val providerId: String? = null,
        val embedded: Int = 0,
        val pending: Int = 0,
    )

    /**
     * Embeds missing chunk vectors for [directoryId]. Pending counts chunks deferred by the per-run
     * cap or by a failed provider call. Cooperative + cancellable.
     */
    suspend fun embedDirectory(directoryId: Long): RunSummary {
        /**
         * Embedding is on unless the setting has been explicitly stored as false.
         */
        if (!settings.getBoolean(PREF_EMBEDDINGS_ENABLED, true)) return RunSummary(skipped = true)
        val provider = registry.active(true) ?: return RunSummary(skipped = true)
        val model = provider.model

        // Prefetch the existing hashes and the file list once.
        val existing = repository.embeddingHashesForDirectory(directoryId)
            .associateBy { it.chunkId }
        val files = repository.fetchFileIdsAndPathsByDirectoryId(directoryId)

        var embedded = 0
        var pending = 0
        var stopped = false
        var annChecked = false
        var annReady = false
        /**
         * Each entry holds the chunk id, the truncated text and the full-text hash.
         */
        val batch = ArrayList<Triple<Long, String, String>>(BATCH_SIZE)

        // Embeds + persists the pending `batch` through the active provider and mirrors it to the
        // ANN index. Returns false when the provider call fails; the caller then defers the
        // remaining chunks as pending. On success returns true after persisting.
        suspend fun flush(): Boolean {
            if (batch.isEmpty()) return true
            val vectors = try {
                provider.embed(batch.map { it.second })
            } catch (error: Exception) {
                Logger.w(
                    TAG,
                    "embed batch failed (${provider.id}): ${error.message} — deferring ${batch.size} chunk(s)",
                )
                // The whole failed batch is counted as pending and dropped, so it is not retried
                // in this run.
                pending += batch.size
                batch.clear()
                return false
            }
            val now = Clock.System.now().toEpochMilliseconds()
            batch.forEachIndexed { index, entry ->
                val vector = vectors.getOrNull(index) ?: return@forEachIndexed
                // On the first vector of the run, bind the ANN index to this model's dimension;
                // vectors are only mirrored when that succeeded.
                if (!annChecked) {
                    // Set before binding, so the index is bound at most once per run. If binding
                    // fails, no vectors are mirrored this run and the backfill below tries again.
                    annChecked = true
                    annReady = vectorIndex?.ensureSpace(model, vector.size) ?: false
                }
                val vectorBytes = VectorCodec.encode(vector)
                repository.upsertChunkEmbedding(
                    chunkId = entry.first,
                    model = model,
                    dims = vector.size.toLong(),
                    vector = vectorBytes,
                    contentHash = entry.third,
                    updatedAt = now,
                )
                // Mirror to the ANN index so SQL-side top-K can use it without a separate backfill.
                if (annReady) vectorIndex?.upsert(entry.first, vectorBytes)
                embedded++
            }
            batch.clear()
            return true
        }

        for ((fileId, _) in files) {
            val chunks = repository.listChunksForFile(fileId)
            for (chunk in chunks) {
                // Blank chunks are never embedded and never counted as pending.
                if (chunk.content.isBlank()) continue
                val hash = sha256Hex(chunk.content)
                val existingRow = existing[chunk.id]
                // A model mismatch counts as changed even when the text hash matches.
                val unchanged = existingRow != null && existingRow.contentHash == hash && existingRow.model == model
                if (unchanged) continue
                // The cap counts the queued batch as well, so a run embeds at most 2,000 chunks
                // (125 full batches of 16). Every changed chunk after the cap, or after a provider
                // failure, is counted as pending instead.
                if (stopped || embedded + batch.size >= MAX_CHUNKS_PER_RUN) {
                    pending++
                    continue
                }
                // Only the first 2,000 characters are sent, but the hash covers the full text, so
                // an edit past that point still triggers a re-embed.
                batch.add(Triple(chunk.id, chunk.content.take(MAX_CHARS_PER_CHUNK), hash))
                if (batch.size >= BATCH_SIZE && !flush()) stopped = true   // provider failed → defer the rest
            }
            yield()      // cooperative with cancellation between files
        }
        /**
         * Sends the final partial batch. A failure here also lands in pending.
         */
        if (!stopped) flush()

        // Even if this run embedded nothing new, backfill the ANN index from any vectors
        // already stored so SQL-side top-K can find them.
        backfillVectorIndex(directoryId, model)

        /**
         * Counts are reported only for runs that were not skipped.
         */
        registry.reportRunCounts(embedded = embedded.toLong(), pending = pending.toLong())
        return RunSummary(skipped = false, providerId = provider.id, embedded = embedded, pending = pending)
    }

    /**
     * Mirrors every already-stored embedding for [model] into the native ANN index.
     *
     * Skips when no [VectorIndex] is wired, the vector extension is unavailable, the store holds no
     * embeddings, or the index already reports itself complete for the current embedding count.
     * Only rows whose dimension matches the first matching row are mirrored.
     */
    private suspend fun backfillVectorIndex(directoryId: Long, model: String) {
        val index = vectorIndex ?: return
        index.ensureInitialized()
        // No vector support on this device → nothing to search.
        if (!index.vecAvailable) return
        // If the count fails, the backfill is skipped without logging.
        val highWater = runCatching { repository.countEmbeddings() }.getOrElse { return }
        if (highWater == 0L) return
        if (index.isComplete(highWater)) return

        // Page through the stored embeddings so the backfill never holds the whole store in memory.
        var dim = -1
        var mirrored = 0
        var afterChunkId = 0L
        loop@ while (true) {
            val page = repository.listEmbeddingsPage(directoryId, afterChunkId, BACKFILL_PAGE_SIZE.toLong())
            if (page.isEmpty()) break
            var maxRowId = afterChunkId
            for (row in page) {
                // The cursor also advances past rows for other models, so pages that hold no
                // matching rows still move forward.
                if (row.chunkId > maxRowId) maxRowId = row.chunkId
                if (row.model != model) continue
                // The first row for this model fixes the dimension. Binding and orphan pruning
                // happen only once per backfill.
                if (dim < 0) {
                    dim = row.dims.toInt()
                    // Returning here also skips the summary log.
                    if (!index.ensureSpace(model, dim)) return   // index couldn't be bound — skip
                    index.pruneOrphans()
                }
                if (row.dims.toInt() == dim) {
                    index.upsert(row.chunkId, row.vector)
                    mirrored++
                    // Breathe between vectors so a large store can't starve other work.
                    if (mirrored % BACKFILL_YIELD_EVERY == 0) yield()
                }
                // Rows with another dimension are left out of the index.
            }
            // A page shorter than BACKFILL_PAGE_SIZE means the store is exhausted.
            val fullPage = page.size >= BACKFILL_PAGE_SIZE
            val progressed = maxRowId > afterChunkId
            afterChunkId = maxRowId
            // Stop on a partial page, or when a full page doesn't advance the cursor — prevents
            // a tight loop and guarantees forward progress.
            if (!fullPage || !progressed) break@loop
            yield()   // breathe between pages
        }
        if (dim < 0) return      // no row matched this model
        Logger.i(TAG, "ANN backfill mirrored $mirrored vector(s) for directory $directoryId ($model)")
    }

    companion object {
        const val PREF_EMBEDDINGS_ENABLED: String = "embeddings_enabled"
        private const val TAG: String = "EmbeddingIndexer"
        const val BATCH_SIZE: Int = 16
        const val MAX_CHARS_PER_CHUNK: Int = 2_000
        const val MAX_CHUNKS_PER_RUN: Int = 2_000
        // Backfill page size: bounds the backfill's peak memory to one window.
        private const val BACKFILL_PAGE_SIZE: Int = 512
        // Yield every N mirrored vectors during a backfill.
        private const val BACKFILL_YIELD_EVERY: Int = 256
    }
}
