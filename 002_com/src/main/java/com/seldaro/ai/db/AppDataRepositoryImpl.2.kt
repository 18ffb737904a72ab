package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

/**
 * Only the two inserts run in a transaction, so that each can return its new row id.
 */
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
) : AppDataRepository {

    // ─── File lookups & lightweight fetches ───────────────────────────────────

    override suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>> =
        q.fetchFileIdsAndPathsByDirectoryId(directoryId)
            .awaitAsList()
            .map { it.id to it.fullPath }

    /**
     * awaitAsOne throws unless the query yields exactly one row.
     */
    override suspend fun countFilesForDirectory(directoryId: Long): Long =
        q.countFilesForDirectory(directoryId).awaitAsOne()

    /**
     * Keyed by fullPath, so if two rows share a path the later one wins. A null value means the
     * row has no stored hash, unlike a path with no key at all.
     */
    override suspend fun existingFileHashes(directoryId: Long): Map<String, String?> =
        q.existingFileHashes(directoryId).awaitAsList().associate { it.fullPath to it.contentHash }

    /**
     * Same keying as existingFileHashes: one entry per fullPath, the last row winning on
     * duplicates.
     */
    override suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta> =
        q.existingFileMeta(directoryId).awaitAsList().associate {
            it.fullPath to FileStatMeta(sizeBytes = it.sizeBytes, modifiedDate = it.modifiedDate)
        }

    // ─── File writes ──────────────────────────────────────────────────────────

    override suspend fun insertFile(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String?,
        language: String?,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String?,
    ): Long = database.transactionWithResult {
        q.insertFile(
            directoryId  = directoryId,
            relativePath = relativePath,
            fullPath     = fullPath,
            content      = content,
            language     = language,
            sizeBytes    = sizeBytes,
            modifiedDate = modifiedDate,
            lastIndexed  = lastIndexed,
            contentHash  = contentHash,
        )
        // The new row id is read inside the same transaction as the insert.
        lastInsertRowId()
    }

    override suspend fun deleteFileById(id: Long) {
        q.deleteFileById(id)
    }

    override suspend fun deleteFilesForDirectory(directoryId: Long) {
        q.deleteFilesForDirectory(directoryId)
    }

    override suspend fun totalFileCount(): Long =
        q.totalFileCount().awaitAsOne()

    // ─── File Symbols ─────────────────────────────────────────────────────────

    override suspend fun insertSymbol(
        fileId: Long,
        name: String,
        kind: String,
        lineNumber: Long?,
        signature: String?,
        endLine: Long?,
        parentSymbolId: Long?,
    ): Long = database.transactionWithResult {
        q.insertSymbol(
            fileId = fileId,
            name = name,
            kind = kind,
            lineNumber = lineNumber,
            signature = signature,
            endLine = endLine,
            parentSymbolId = parentSymbolId,
        )
        // As in insertFile, the id is read in the same transaction as the insert, so it belongs to
        // the symbol row just written.
        lastInsertRowId()
    }

}
