package com.seldaro.ai.db

import app.cash.sqldelight.TransactionCallbacks
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile

// Database access for directories and files: fetching, inserting, updating and deleting
// rows, and mapping stored rows to the model types.
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
    /**
     * FTS5 virtual-table query helpers. Optional; `null` when no FTS setup
     * is supplied.
     */
    private val fts: FtsSetup? = null,
) : AppDataRepository {

    /**
     * Getter, so every use reads database.seldaroAIQueries afresh instead of holding one
     * reference.
     */
    private val q get() = database.seldaroAIQueries

    // ── Private helpers ───────────────────────────────────────────────────────

    private suspend fun TransactionCallbacks.lastInsertRowId(): Long =
        q.lastInsertRowId().awaitAsOne()

    // ── Directories ───────────────────────────────────────────────────────────

    override suspend fun fetchAllDirectories(): List<IndexedDirectory> =
        q.fetchAllDirectories().awaitAsList().map { it.toModel() }

    override suspend fun fetchDirectoryById(id: Long): IndexedDirectory? =
        q.fetchDirectoryById(id).awaitAsOneOrNull()?.toModel()

    override suspend fun fetchDirectoryByPath(path: String): IndexedDirectory? =
        q.fetchDirectoryByPath(path).awaitAsOneOrNull()?.toModel()

    /**
     * Returns the id of the row stored for path, whether it was just added or already there.
     * Throws IllegalArgumentException if no row for path exists afterwards.
     */
    override suspend fun insertDirectory(
        path: String, name: String, lastIndexed: Long?, fileCount: Long, bookmark: ByteArray?,
    ): Long {
        q.insertDirectory(path, name, lastIndexed, fileCount, bookmark)
        // INSERT OR IGNORE keeps an existing row for the path, so the id is looked up by path.
        return requireNotNull(q.fetchDirectoryIdByPath(path).awaitAsOneOrNull()) {
            "insertDirectory: could not resolve id for path=$path after INSERT OR IGNORE"
        }
    }

    override suspend fun deleteDirectory(id: Long) {
        q.deleteDirectory(id)
    }
    /**
     * The generated query takes id as its last argument, so the order differs from this signature.
     */
    override suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long) {
        q.updateDirectoryStats(lastIndexed, fileCount, id)
    }
    /**
     * Same argument order as updateDirectoryStats: id goes last. A null bookmark is passed through
     * to the query as it stands.
     */
    override suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray?) {
        q.updateDirectoryBookmark(bookmark, id)
    }

    // ── Files ─────────────────────────────────────────────────────────────────

    override suspend fun fetchFileByPath(fullPath: String): IndexedFile? =
        q.fetchFileByPath(fullPath).awaitAsOneOrNull()?.toModel()

    override suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile> =
        q.fetchFilesByDirectoryId(directoryId).awaitAsList().map { it.toModel() }

}
