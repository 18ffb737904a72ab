package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.Symbol

// Repository over the SQLDelight database: suspending queries and writes for
// symbols, code chunks and their counts and listings.
class AppDataRepositoryImpl(private val db: SeldaroDatabase) : AppDataRepository {

    // Short accessor to keep call sites tight.
    val q get() = db.seldaroAIQueries

    // ---------------- Symbols ----------------

    override suspend fun deleteSymbolsForFile(fileId: Long) =
        q.deleteSymbolsForFile(fileId).let {}

    override suspend fun totalSymbolCount(): Long =
        q.totalSymbolCount().awaitAsOne()

    override suspend fun symbolCountForDirectory(directoryId: Long): Long =
        q.symbolCountForDirectory(directoryId).awaitAsOne()

    override suspend fun symbolsForFile(fileId: Long): List<Symbol> =
        q.symbolsForFile(fileId).awaitAsList().map { it.toModel() }

    // ---------------- Chunks ----------------

    override suspend fun insertChunk(
        fileId: Long, symbolId: Long?, kind: String, name: String?,
        startLine: Long, endLine: Long, content: String, parentChunkId: Long?
    ): Long = db.transactionWithResult {
        // Insert and id lookup share one transaction, so no other write on the database can run
        // between them and change the id returned.
        q.insertChunk(fileId, symbolId, kind, name, startLine, endLine, content, parentChunkId)
        lastInsertRowId()
    }

    /**
     * The empty let discards the query result so the override returns Unit.
     */
    override suspend fun deleteChunksForFile(fileId: Long) =
        q.deleteChunksForFile(fileId).let {}

    override suspend fun totalChunkCount(): Long =
        q.totalChunkCount().awaitAsOne()

    override suspend fun listChunks(limit: Long, offset: Long): List<Map<String, String>> =
        q.listChunks(limit, offset).awaitAsList().map {
            // Every value is a string: a null name becomes an empty string and line numbers are
            // written as decimal text.
            mapOf(
                "kind" to it.kind,
                "name" to (it.name ?: ""),
                "startLine" to it.startLine.toString(),
                "endLine" to it.endLine.toString(),
                "content_preview" to it.contentPreview
            )
        }

    override suspend fun listChunksForFile(fileId: Long): List<CodeChunk> =
        q.listChunksForFile(fileId).awaitAsList().map {
            // The fileId comes from the argument and symbolId is always null here; line numbers
            // are narrowed from Long to Int.
            CodeChunk(
                id = it.id,
                fileId = fileId,
                symbolId = null,
                kind = it.kind,
                name = it.name,
                startLine = it.startLine.toInt(),
                endLine = it.endLine.toInt(),
                content = it.content
            )
        }
}
