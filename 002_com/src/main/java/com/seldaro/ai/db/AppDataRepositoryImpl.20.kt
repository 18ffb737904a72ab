package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

// Suspend overrides for tool-call statistics, cleanup, and chunk embedding
// reads and writes. The remaining members of the class are declared elsewhere.
// Members used here and declared elsewhere:
//   val q: SeldaroAIQueries
class AppDataRepositoryImpl : AppDataRepository {

    /**
     * Each returned row becomes one ToolCallGroup, with the since bound passed unchanged to the
     * query.
     */
    override suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> =
        q.toolCallsByToolSince(since).awaitAsList().map {
            ToolCallGroup(it.toolName, it.calls, it.successes, it.totalDurationMs, it.maxDurationMs, it.minDurationMs, it.totalTokenEstimate)
        }
    override suspend fun countToolCalls(): Long = q.countToolCalls().awaitAsOne()
    override suspend fun deleteToolCallsBefore(before: Long) { q.deleteToolCallsBefore(before) }
    override suspend fun clearToolCalls() { q.clearToolCalls() }

    override suspend fun upsertChunkEmbedding(
        chunkId: Long, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long
    ) { q.upsertChunkEmbedding(chunkId, model, dims, vector, contentHash, updatedAt) }

    /**
     * Only chunk id, content hash and model are read per row; the vector itself is not fetched.
     */
    override suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow> =
        q.getEmbeddingHashes(directoryId).awaitAsList()
            .map { EmbeddingHashRow(it.chunkId, it.contentHash, it.model) }

    /**
     * A null directoryId lists embeddings for all directories with no paging, so every matching
     * vector is loaded into memory at once.
     */
    override suspend fun listEmbeddings(directoryId: Long?): List<ChunkEmbeddingRecord> {
        // The directory and all-rows queries return distinct row types, so each is mapped on its own.
        return if (directoryId != null) q.listEmbeddingsForDirectory(directoryId).awaitAsList().map {
            ChunkEmbeddingRecord(it.chunkId, it.model, it.dims, it.vector, it.startLine, it.endLine,
                it.name, it.snippet, it.fullPath, it.relativePath, it.language)
        }
        else q.listEmbeddingsAll().awaitAsList().map {
            ChunkEmbeddingRecord(it.chunkId, it.model, it.dims, it.vector, it.startLine, it.endLine,
                it.name, it.snippet, it.fullPath, it.relativePath, it.language)
        }
    }

    override suspend fun listEmbeddingsPage(
        directoryId: Long?, afterChunkId: Long, pageSize: Long
    ): List<ChunkEmbeddingRecord> {
        // A null directoryId pages across every directory, otherwise only that directory's chunks
        // are read. The afterChunkId cursor and pageSize pass unchanged into the paged query, so
        // the caller chooses where each page starts.
        return if (directoryId != null)
            q.listEmbeddingsForDirectoryPaged(directoryId, afterChunkId, pageSize).awaitAsList().map {
                ChunkEmbeddingRecord(it.chunkId, it.model, it.dims, it.vector, it.startLine, it.endLine,
                    it.name, it.snippet, it.fullPath, it.relativePath, it.language)
            }
        else
            q.listEmbeddingsAllPaged(afterChunkId, pageSize).awaitAsList().map {
                ChunkEmbeddingRecord(it.chunkId, it.model, it.dims, it.vector, it.startLine, it.endLine,
                    it.name, it.snippet, it.fullPath, it.relativePath, it.language)
            }
    }
}
