package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult

// Implements the repository's file listing, chunk lookup, import and dependency queries on top
// of the generated query set.
class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // ── File (aggregate) ────────────────────────────────────────────────────

    override suspend fun listFilesWithChunks(
        directoryId: Long?,
        limit: Long,
        offset: Long,
    ): List<FileListResult> = if (directoryId != null) {
        // Sizes and chunk counts are narrowed to Int, so values above Int.MAX_VALUE wrap; a null
        // size stays null.
        getQ().listFilesWithChunksForDirectory(directoryId, limit, offset).awaitAsList().map { row ->
            FileListResult(row.fullPath, row.relativePath, row.language, row.sizeBytes?.toInt(), chunkCount = row.chunkCount.toInt())
        }
    } else {
        // A null directoryId means no directory filter, so this pages over all files with the same
        // limit and offset.
        getQ().listFilesWithChunks(limit, offset).awaitAsList().map { row ->
            FileListResult(row.fullPath, row.relativePath, row.language, row.sizeBytes?.toInt(), chunkCount = row.chunkCount.toInt())
        }
    }

    // ── Chunks ───────────────────────────────────────────────────────────────

    override suspend fun getChunkBySymbolName(name: String): List<CodeChunk> =
        getQ().getChunkBySymbolName(name).awaitAsList().map { chunk -> chunk.toModel() }

    override suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk> =
        getQ().getChunkBySymbolNameAndFile(name, fullPath).awaitAsList().map { chunk -> chunk.toModel() }

    // ── Imports ──────────────────────────────────────────────────────────────

    override suspend fun insertImport(
        fileId: Long,
        importedName: String,
        importedPath: String?,
        kind: String?,
    ): Long = database.transactionWithResult {
        // The insert and the row-id read share one transaction, so the returned id belongs to this
        // insert rather than to another write landing between the two calls.
        getQ().insertImport(fileId, importedName, importedPath, kind)
        lastInsertRowId()
    }

    override suspend fun deleteImportsForFile(fileId: Long) {
        getQ().deleteImportsForFile(fileId)
    }

    override suspend fun getImportsForFile(fileId: Long): List<FileImport> =
        getQ().getImportsForFile(fileId).awaitAsList().map { row -> row.toModel() }

    override suspend fun getImportedBy(importedPath: String?, importedName: String): List<String> =
        getQ().getImportedBy(importedPath, importedName).awaitAsList()

    // ── Dependencies ───────────────────────────────────────────────────────────

    override suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long) {
        // Unlike insertImport, no row id is returned here.
        getQ().insertFileDependency(sourceFileId, targetFileId)
    }

}
