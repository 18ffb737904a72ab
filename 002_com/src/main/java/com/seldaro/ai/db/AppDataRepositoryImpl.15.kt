package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.Symbol
import kotlin.time.Instant

class AppDataRepositoryImpl : AppDataRepository {

    // ── Cross References ──

    override suspend fun browseCrossReferences(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseCrossReferences(limit, offset).awaitAsList().map { mapOf("id" to it.id.toString(), "symbolName" to it.symbolName, "lineNumber" to it.lineNumber.toString(), "context" to (it.context ?: ""), "relativePath" to it.relativePath) }

    /**
     * Paired with browseCrossReferences for paging. awaitAsOne expects exactly one result row.
     */
    override suspend fun countCrossReferences(): Long = q.countCrossReferences().awaitAsOne()

    /**
     * Rows become string maps with fixed keys. Ids go through toString, so callers must parse them
     * back to get numbers.
     */
    override suspend fun browseTypeRelations(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseTypeRelations(limit, offset).awaitAsList().map { mapOf("id" to it.id.toString(), "childName" to it.childName, "parentName" to it.parentName, "kind" to it.kind, "relativePath" to it.relativePath) }

    override suspend fun countTypeRelations(): Long = q.countTypeRelations().awaitAsOne()

    // ── Call Edges ──

    override suspend fun browseCallEdges(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseCallEdges(limit, offset).awaitAsList().map { mapOf("id" to it.id.toString(), "callerName" to it.callerName, "calleeName" to it.calleeName, "lineNumber" to it.lineNumber.toString(), "relativePath" to it.relativePath) }

    override suspend fun countCallEdges(): Long = q.countCallEdges().awaitAsOne()

    /**
     * Every value becomes a string, and a null language becomes "". Three columns appear under
     * shorter keys: "complexity", "functions" and "classes".
     */
    override suspend fun browseFileMetrics(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseFileMetrics(limit, offset).awaitAsList().map { mapOf("relativePath" to it.relativePath, "language" to (it.language ?: ""), "totalLines" to it.totalLines.toString(), "codeLines" to it.codeLines.toString(), "commentLines" to it.commentLines.toString(), "complexity" to it.cyclomaticComplexity.toString(), "functions" to it.functionCount.toString(), "classes" to it.classCount.toString()) }

    override suspend fun countFileMetrics(): Long = q.countFileMetrics().awaitAsOne()

    /**
     * Timestamps are stored as epoch milliseconds, and a null lastIndexed stays null rather than
     * becoming the epoch. For example, 1500 becomes 1.5 s after the epoch.
     */
    private fun Directories.toModel() = IndexedDirectory(
        id = id,
        path = path,
        name = name,
        lastIndexed = lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
        fileCount = fileCount.toInt(),
        bookmark = bookmark,
    )

    private fun Files.toModel() = IndexedFile(
        id = id,
        directoryId = directoryId,
        relativePath = relativePath,
        fullPath = fullPath,
        content = content,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        modifiedDate = modifiedDate?.let { Instant.fromEpochMilliseconds(it) },
        lastIndexed = lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
        contentHash = contentHash,
    )

    private fun Symbols.toModel() = Symbol(
        id = id,
        fileId = fileId,
        name = name,
        kind = kind,
        lineNumber = lineNumber?.toInt(),
        signature = signature,
        endLine = endLine?.toInt(),
        parentSymbolId = parentSymbolId,
    )

    /**
     * Arguments are positional, so their order must follow CodeChunk's constructor. Reordering
     * either side can swap same-typed fields without a compile error.
     */
    private fun Chunks.toModel() = CodeChunk(id, fileId, symbolId, kind, name, startLine.toInt(), endLine.toInt(), content, parentChunkId)

    private fun Imports.toModel() = FileImport(id, fileId, importedName, importedPath, kind)

    /**
     * Each list query yields its own row class, so these four mappers repeat the same mapping.
     * symbolCount narrows from Long to Int.
     */
    private fun ListFilesBasic.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())

    private fun ListFilesWithDirectory.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())

    private fun ListFilesWithPattern.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())

    private fun ListFilesWithLanguage.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())
}
