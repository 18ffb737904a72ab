package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.knowledge.KnowledgeSyncSignals
import com.seldaro.ai.model.CodeChunk
import kotlin.time.Clock

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    override suspend fun getSymbolContext(
        name: String,
        maxCallers: Int,
        maxCallees: Int,
        maxTests: Int,
    ): SymbolContext {
        // Limits are clamped to 0..1000. A negative value becomes 0, which skips that query and
        // yields an empty list. For example, 5000 becomes 1000.
        val callers = maxCallers.coerceIn(0, 1000).toLong()
        val callees = maxCallees.coerceIn(0, 1000).toLong()
        val tests = maxTests.coerceIn(0, 1000).toLong()
        val chunkRow = q.chunkForSymbolName(name).awaitAsOneOrNull()
        // When no chunk matches the name, both the definition chunk and its file path are null.
        val def =
            chunkRow?.let {
                CodeChunk(
                    id = it.id,
                    fileId = it.fileId,
                    symbolId = it.symbolId,
                    kind = it.kind,
                    name = it.name,
                    startLine = it.startLine.toInt(),
                    endLine = it.endLine.toInt(),
                    content = it.content,
                    parentChunkId = it.parentChunkId
                )
            }
        return SymbolContext(
            definitionChunk = def,
            definitionFilePath = chunkRow?.filePath,
            callerFiles = if (callers == 0L) {
                emptyList()
            } else {
                q.callersForSymbol(name, callers).awaitAsList().map {
                    SymbolReference(it.fullPath, it.relativePath, it.lineNumber, it.context)
                }
            },
            callees = if (callees == 0L) {
                emptyList()
            } else {
                // The query takes the symbol name for two separate parameters.
                q.calleesForSymbol(name, name, callees).awaitAsList().map { SymbolCallee(it.name, it.kind) }
            },
            relatedTests = if (tests == 0L) {
                emptyList()
            } else {
                q.testsForSymbol(name, tests).awaitAsList().map { FilePathRef(it.fullPath, it.relativePath) }
            },
        )
    }

    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    // Updates the entity matching kind and name if present, otherwise inserts it; returns its row id.
    override suspend fun upsertEntity(kind: String, name: String, summary: String?, payload: String?): Long {
        val id = database.transactionWithResult {
            val existing = q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()
            val now = nowMillis()
            if (existing != null) {
                // Only updatedAtMs changes, so the original creation time is kept.
                q.kgUpdateEntity(summary = summary, payloadJson = payload, updatedAtMs = now, id = existing.id)
                existing.id
            } else {
                q.kgInsertEntity(
                    kind = kind,
                    name = name,
                    summary = summary,
                    payloadJson = payload,
                    createdAtMs = now,
                    updatedAtMs = now,
                )
                // Read inside the same transaction, right after the insert, so it yields the id of
                // the row just added.
                lastInsertRowId()
            }
        }
        // Runs only after the transaction has returned, so listeners are signalled once the write
        // has been committed, and are never signalled when the transaction fails.
        KnowledgeSyncSignals.notifyKgWrite(kind)
        return id
    }

}
