/*
 * Implements AppDataRepository on top of the SQLDelight query object, storing indexed directories
 * and files with their symbols, chunks, imports, dependencies, cross-references, type relations,
 * call edges and metrics, along with knowledge-graph entities, agent runs, model and tool call
 * logs, embeddings, conversations and training records. Most methods make one call on q, await it
 * with awaitAsList, awaitAsOne or awaitAsOneOrNull, and map the generated row type to a model
 * type, converting between Long and Int or epoch milliseconds and Instant along the way. Inserts
 * that must return the new row id run inside transactionWithResult, so lastInsertRowId reads the
 * id of the statement just executed. Writes and deletes that touch several tables run in a single
 * transaction, so an exception rolls all of them back. Inserts store type relations and call edges
 * with a null target symbol; resolveTypeRelations and resolveCallEdges fill in that target later,
 * one directory at a time.
 */
package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.TransactionCallbacks
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.knowledge.KnowledgeSyncSignals
import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.DirectoryOverview
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.ImpactAnalysisResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.ProjectMetricsSummary
import com.seldaro.ai.model.ProjectOverview
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TextSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingMetricRow
import com.seldaro.ai.training.trainingJson
import kotlin.time.Clock
import kotlin.time.Instant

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
    val q get() = database.seldaroAIQueries

    // ── Private helpers ───────────────────────────────────────────────────────

    private suspend fun TransactionCallbacks.lastInsertRowId(): Long =
        q.lastInsertRowId().awaitAsOne()

    // ── Directories ───────────────────────────────────────────────────────────

    override suspend fun fetchAllDirectories(): List<IndexedDirectory> =
        q.fetchAllDirectories().awaitAsList().map { it.toModel() }

    /**
     * awaitAsOneOrNull returns null when no directory has this id, so callers must handle a
     * missing row.
     */
    override suspend fun fetchDirectoryById(id: Long): IndexedDirectory? =
        q.fetchDirectoryById(id).awaitAsOneOrNull()?.toModel()

    /**
     * Looks a directory up by its exact stored path string; this is the same key insertDirectory
     * uses to find the row after its ignored insert.
     */
    override suspend fun fetchDirectoryByPath(path: String): IndexedDirectory? =
        q.fetchDirectoryByPath(path).awaitAsOneOrNull()?.toModel()

    /**
     * Returns the row id for the path whether the row was just created or was already there. The
     * id comes from a second query by path rather than from lastInsertRowId.
     */
    override suspend fun insertDirectory(
        path: String, name: String, lastIndexed: Long?, fileCount: Long, bookmark: ByteArray?,
    ): Long {
        // If the path already exists, the ignored insert leaves that row's name, lastIndexed,
        // fileCount and bookmark unchanged. Callers that need new values must follow up with
        // updateDirectoryStats or updateDirectoryBookmark.
        q.insertDirectory(path, name, lastIndexed, fileCount, bookmark)
        // INSERT OR IGNORE keeps an existing row for the path, so the id is looked up by path.
        return requireNotNull(q.fetchDirectoryIdByPath(path).awaitAsOneOrNull()) {
            "insertDirectory: could not resolve id for path=$path after INSERT OR IGNORE"
        }
    }

    override suspend fun deleteDirectory(id: Long) {
        // This deletes only the directory row; file rows and the rows keyed to them are removed
        // separately through deleteFilesForDirectory.
        q.deleteDirectory(id)
    }
    override suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long) {
        // The generated statement takes the new values first and the id last. That order differs
        // from this method's own parameters, so both must be kept in step if either changes.
        q.updateDirectoryStats(lastIndexed, fileCount, id)
    }
    override suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray?) {
        // A null bookmark is written as given, which clears any bookmark stored earlier.
        q.updateDirectoryBookmark(bookmark, id)
    }

    // ── Files ─────────────────────────────────────────────────────────────────

    override suspend fun fetchFileByPath(fullPath: String): IndexedFile? =
        q.fetchFileByPath(fullPath).awaitAsOneOrNull()?.toModel()

    /**
     * Returns full IndexedFile models, including each file's stored content, for every file in the
     * directory.
     */
    override suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile> =
        q.fetchFilesByDirectoryId(directoryId).awaitAsList().map { it.toModel() }


    // ─── File lookups & lightweight fetches ───────────────────────────────────

    override suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>> =
        q.fetchFileIdsAndPathsByDirectoryId(directoryId)
            .awaitAsList()
            .map { it.id to it.fullPath }

    /**
     * Counts the file rows stored for the directory; this can differ from the fileCount column
     * that updateDirectoryStats writes.
     */
    override suspend fun countFilesForDirectory(directoryId: Long): Long =
        q.countFilesForDirectory(directoryId).awaitAsOne()

    /**
     * Keyed by full path; a file with no stored hash maps to null. associate keeps the last row if
     * the same path appears more than once.
     */
    override suspend fun existingFileHashes(directoryId: Long): Map<String, String?> =
        q.existingFileHashes(directoryId).awaitAsList().associate { it.fullPath to it.contentHash }

    /**
     * Builds one map from full path to stored size and modified date, so a caller can compare
     * against the file system without loading the file rows.
     */
    override suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta> =
        q.existingFileMeta(directoryId).awaitAsList().associate {
            // Both values are copied straight from the row, with no unit conversion.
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
        // Named arguments tie each parameter to its column explicitly, because several of them
        // share the types String? and Long?.
        q.insertFile(
            directory_id  = directoryId,
            relative_path = relativePath,
            full_path     = fullPath,
            content       = content,
            language      = language,
            size_bytes    = sizeBytes,
            modified_date = modifiedDate,
            last_indexed  = lastIndexed,
            content_hash  = contentHash,
        )
        // The new row id is read inside the same transaction as the insert.
        lastInsertRowId()
    }

    override suspend fun deleteFileById(id: Long) {
        // Deletes only the file row. deleteFileWithMetadata is the variant that also removes the
        // symbols, chunks and other rows keyed to the file.
        q.deleteFileById(id)
    }

    override suspend fun deleteFilesForDirectory(directoryId: Long) {
        // Each file goes with the symbols, chunks and other rows keyed to it, or they stay orphaned.
        fetchFileIdsAndPathsByDirectoryId(directoryId).forEach { (id, _) -> deleteFileWithMetadata(id) }
        // Runs after the per-file deletes, so it removes whatever file rows are left. Each
        // deleteFileWithMetadata call commits its own transaction, so if one of them fails, the
        // files handled before it stay deleted.
        q.deleteFilesForDirectory(directoryId)
    }

    /**
     * Counts file rows across all directories.
     */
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
        // parentSymbolId is used here as a database row id. In insertFileWithMetadata, by
        // contrast, the same field is an index into the input list.
        q.insertSymbol(
            file_id = fileId,
            name = name,
            kind = kind,
            line_number = lineNumber,
            signature = signature,
            end_line = endLine,
            parent_symbol_id = parentSymbolId,
        )
        // lastInsertRowId is an extension on TransactionCallbacks, so it can only be called inside
        // a transaction block like this one, where it reads the id of the insert above.
        lastInsertRowId()
    }



    // ---------------- Symbols ----------------

    override suspend fun deleteSymbolsForFile(fileId: Long) =
        q.deleteSymbolsForFile(fileId).let {}

    /**
     * Counts symbols across every file in the database.
     */
    override suspend fun totalSymbolCount(): Long =
        q.totalSymbolCount().awaitAsOne()

    /**
     * Counts the symbols belonging to files under the directory; getProjectOverview runs the same
     * query once per directory.
     */
    override suspend fun symbolCountForDirectory(directoryId: Long): Long =
        q.symbolCountForDirectory(directoryId).awaitAsOne()

    /**
     * Maps every symbol row of the file, keeping parentSymbolId as a database id.
     * resolveTypeRelations and resolveCallEdges build their name lookups from these results.
     */
    override suspend fun symbolsForFile(fileId: Long): List<Symbol> =
        q.symbolsForFile(fileId).awaitAsList().map { it.toModel() }

    // ---------------- Chunks ----------------

    override suspend fun insertChunk(
        fileId: Long, symbolId: Long?, kind: String, name: String?,
        startLine: Long, endLine: Long, content: String, parentChunkId: Long?
    ): Long = database.transactionWithResult {
        q.insertChunk(fileId, symbolId, kind, name, startLine, endLine, content, parentChunkId)
        // The chunk id returned here is the one that chunk embeddings and child chunks refer to.
        lastInsertRowId()
    }

    /**
     * `.let {}` throws away the query result so the method returns Unit, which is the type the
     * interface expects.
     */
    override suspend fun deleteChunksForFile(fileId: Long) =
        q.deleteChunksForFile(fileId).let {}

    /**
     * Counts chunks across all files and directories.
     */
    override suspend fun totalChunkCount(): Long =
        q.totalChunkCount().awaitAsOne()

    /**
     * Returns string-only maps for display. A null chunk name becomes an empty string, and line
     * numbers become their decimal text.
     */
    override suspend fun listChunks(limit: Long, offset: Long): List<Map<String, String>> =
        q.listChunks(limit, offset).awaitAsList().map {
            // The preview comes from the query's contentPreview column; this code does not shorten
            // it further.
            mapOf(
                "kind" to it.kind,
                "name" to (it.name ?: ""),
                "startLine" to it.startLine.toString(),
                "endLine" to it.endLine.toString(),
                "content_preview" to it.contentPreview
            )
        }

    /**
     * symbolId is always set to null and parentChunkId is left at its default, so chunks from this
     * method cannot be linked back to their symbol or parent. fileId comes from the argument, not
     * from the row.
     */
    override suspend fun listChunksForFile(fileId: Long): List<CodeChunk> =
        q.listChunksForFile(fileId).awaitAsList().map {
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


    // ── File (aggregate) ────────────────────────────────────────────────────

    override suspend fun listFilesWithChunks(
        directoryId: Long?,
        limit: Long,
        offset: Long,
    ): List<FileListResult> = if (directoryId != null) {
        // With a directory id, only that directory's files are listed; chunkCount is converted
        // from the row's Long to Int.
        q.listFilesWithChunksForDirectory(directoryId, limit, offset).awaitAsList().map { row ->
            FileListResult(row.fullPath, row.relativePath, row.language, row.sizeBytes?.toInt(), chunkCount = row.chunkCount.toInt())
        }
    } else {
        // Without a directory id, files from every directory are listed, paged by limit and
        // offset.
        q.listFilesWithChunks(limit, offset).awaitAsList().map { row ->
            FileListResult(row.fullPath, row.relativePath, row.language, row.sizeBytes?.toInt(), chunkCount = row.chunkCount.toInt())
        }
    }

    // ── Chunks ───────────────────────────────────────────────────────────────

    override suspend fun getChunkBySymbolName(name: String): List<CodeChunk> =
        q.getChunkBySymbolName(name).awaitAsList().map { chunk -> chunk.toModel() }

    /**
     * Matches both the symbol name and the file's full path, so overloads or same-named symbols in
     * other files are excluded.
     */
    override suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk> =
        q.getChunkBySymbolNameAndFile(name, fullPath).awaitAsList().map { chunk -> chunk.toModel() }

    // ── Imports ──────────────────────────────────────────────────────────────

    override suspend fun insertImport(
        fileId: Long,
        importedName: String,
        importedPath: String?,
        kind: String?,
    ): Long = database.transactionWithResult {
        q.insertImport(fileId, importedName, importedPath, kind)
        // Returns the new import row id, read inside the same transaction as the insert.
        lastInsertRowId()
    }

    /**
     * Removes every import row of the file. A re-index would call this before inserting the file's
     * new imports.
     */
    override suspend fun deleteImportsForFile(fileId: Long) {
        q.deleteImportsForFile(fileId)
    }

    /**
     * The mapping goes through Imports.toModel, which passes the columns by position.
     */
    override suspend fun getImportsForFile(fileId: Long): List<FileImport> =
        q.getImportsForFile(fileId).awaitAsList().map { row -> row.toModel() }

    /**
     * importedPath is nullable and is passed to the query as it is; the result is a plain list of
     * strings from the query.
     */
    override suspend fun getImportedBy(importedPath: String?, importedName: String): List<String> =
        q.getImportedBy(importedPath, importedName).awaitAsList()

    // ── Dependencies ───────────────────────────────────────────────────────────

    override suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long) {
        // Stores one directed edge from the source file to the target file; this method does not
        // check for duplicates.
        q.insertFileDependency(sourceFileId, targetFileId)
    }



    /**
     * Deletes only the edges whose source is this file. Edges where the file is the target are
     * left in place.
     */
    override suspend fun deleteFileDependenciesForFile(sourceFileId: Long) {
        q.deleteFileDependenciesForFile(sourceFileId)
    }

    /**
     * Every result has empty content; callers get paths only and must load the text themselves.
     * The LIKE search always runs, even when FTS alone could fill the limit.
     */
    override suspend fun searchText(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // Primary: FTS chunk search, when available
        val ftsResults =
            fts?.let { ftsSetup ->
                ftsSetup.searchChunkFiles(query, directoryId, language, limit).map {
                    // fts may be null; in that case ftsResults is empty and the LIKE results are
                    // returned unchanged.
                    TextSearchResult(fullPath = it.fullPath, relativePath = it.relativePath, content = "")
                }
            } ?: emptyList()
        // Also run LIKE-based search
        val likeResults = searchTextLike(query, directoryId, language, limit)
        // Merge: FTS results first, then LIKE matches whose path was not already found
        if (ftsResults.isEmpty()) return likeResults
        // Collects the paths FTS already found, so a file matched by both searches appears only
        // once, at its FTS position.
        val ftsPaths = ftsResults.mapTo(mutableSetOf()) { it.fullPath }
        // Worked example: with limit 5, FTS paths A, B, C and LIKE paths B, D, E, F, the merged
        // list is A, B, C, D, E. FTS results always come first in the merged list.
        return (ftsResults + likeResults.filterNot { it.fullPath in ftsPaths }).take(limit.toInt())
    }

    /** LIKE-based search, filtered by directory and/or language when given. */
    private suspend fun searchTextLike(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // Standard LIKE semantics apply, so a % or _ typed in the query acts as a wildcard rather
        // than a literal character.
        val pattern = "%$query%"
        // The same pattern is bound to two parameters in each query variant, so one query string
        // is tested twice within the same statement.
        return when {
            // The branches are checked in order. With both filters set, the combined query is
            // used; otherwise only the filter that is present applies.
            directoryId != null && language != null ->
                q.searchTextWithDirectoryAndLanguage(
                        pattern,
                        pattern,
                        directoryId,
                        language,
                        limit
                    )
                    .awaitAsList()
                    .map {
                        // Content is left empty for LIKE matches too, so FTS and LIKE results have
                        // the same shape when merged.
                        TextSearchResult(
                            fullPath = it.fullPath,
                            relativePath = it.relativePath,
                            content = ""
                        )
                    }
            // Directory filter only; any language is accepted.
            directoryId != null ->
                q.searchTextWithDirectory(pattern, pattern, directoryId, limit).awaitAsList().map {
                    TextSearchResult(
                        fullPath = it.fullPath,
                        relativePath = it.relativePath,
                        content = ""
                    )
                }
            // Language filter only, applied across all directories.
            language != null ->
                q.searchTextWithLanguage(pattern, pattern, language, limit).awaitAsList().map {
                    TextSearchResult(
                        fullPath = it.fullPath,
                        relativePath = it.relativePath,
                        content = ""
                    )
                }
            else ->
                q.searchTextBasic(pattern, pattern, limit).awaitAsList().map {
                    TextSearchResult(
                        fullPath = it.fullPath,
                        relativePath = it.relativePath,
                        content = ""
                    )
                }
        }
    }


    /**
     * Search for symbols by name
     */
    override suspend fun searchSymbols(
        query: String,
        kind: String?,
        directoryId: Long?,
        limit: Long,
        offset: Long
    ): List<SymbolSearchResult> {
        // The query is wrapped in % on both sides, so "load" also matches names such as
        // "reloadAll" or "loader".
        val searchPattern = "%${query}%"

        // Exactly one of the four queries runs, chosen by which of kind and directoryId are
        // non-null; limit and offset are passed through for paging.
        return when {
            // Both filters set: for example, kind "function" and directoryId 3 return only
            // functions from files in directory 3.
            kind != null && directoryId != null -> q.searchSymbolsWithKindAndDirectory(
                searchPattern, searchPattern, kind, directoryId, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    lineNumber = row.lineNumber?.toInt(),
                    signature = row.signature,
                    fullPath = row.fullPath,
                    relativePath = row.relativePath
                )
            }
            // Kind filter only, across all directories.
            kind != null -> q.searchSymbolsWithKind(
                searchPattern, searchPattern, kind, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    lineNumber = row.lineNumber?.toInt(),
                    signature = row.signature,
                    fullPath = row.fullPath,
                    relativePath = row.relativePath
                )
            }
            // Directory filter only, with symbols of any kind.
            directoryId != null -> q.searchSymbolsWithDirectory(
                searchPattern, searchPattern, directoryId, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    lineNumber = row.lineNumber?.toInt(),
                    signature = row.signature,
                    fullPath = row.fullPath,
                    relativePath = row.relativePath
                )
            }
            else -> q.searchSymbolsBasic(
                searchPattern, searchPattern, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    lineNumber = row.lineNumber?.toInt(),
                    signature = row.signature,
                    fullPath = row.fullPath,
                    relativePath = row.relativePath
                )
            }
        }
    }

    /**
     * List files with various filter criteria
     */
    override suspend fun listFiles(
        directoryId: Long?,
        pattern: String?,
        language: String?,
        limit: Long,
        offset: Long
    ): List<FileListResult> {
        // At most one filter applies: directoryId wins over pattern, and pattern wins over
        // language. For example, directoryId 3 with language "kotlin" lists every file in
        // directory 3, whatever its language.
        return when {
            directoryId != null -> q.listFilesWithDirectory(
                directoryId, limit, offset
            ).awaitAsList().map { it.toFileListResult() }
            // Unlike the search methods, pattern is passed as given, with no % added, so the
            // caller supplies any wildcards.
            pattern != null -> q.listFilesWithPattern(
                pattern, limit, offset
            ).awaitAsList().map { it.toFileListResult() }
            // Language filter across all directories, paged by limit and offset.
            language != null -> q.listFilesWithLanguage(
                language, limit, offset
            ).awaitAsList().map { it.toFileListResult() }
            else -> q.listFilesBasic(
                limit, offset
            ).awaitAsList().map { it.toFileListResult() }
        }
    }


    /**
     * Rows with a null language are dropped. The !! in the next step relies on that filter having
     * run first.
     */
    override suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long> {
        return q.languageCountsForDirectory(directoryId).awaitAsList()
            .filter { it.language != null }
            .associate { it.language!! to it.count }
    }

    override suspend fun getFileStructure(fullPath: String): List<FileStructureEntry> {
        // Returns the symbol layout of one file found by full path; an unknown path gives an empty
        // list.
        return q.getFileStructure(fullPath).awaitAsList().map { row ->
            FileStructureEntry(
                name       = row.name,
                kind       = row.kind,
                lineNumber = row.lineNumber?.toInt(),
                endLine    = row.endLine?.toInt(),
                signature  = row.signature,
            )
        }
    }

    /**
     * Makes two count queries, then two more per directory. With 5 directories, that is 12
     * queries, none of them inside one transaction.
     */
    override suspend fun getProjectOverview(): ProjectOverview {
        val dirs = q.fetchAllDirectories().awaitAsList()
        val totalFiles   = q.totalFileCount().awaitAsOne()
        val totalSymbols = q.totalSymbolCount().awaitAsOne()
        // Uses the stored fileCount column, not a fresh count of file rows, so it reflects the
        // last updateDirectoryStats call.
        val dirOverviews = dirs.map { dir ->
            val langCounts = q.languageCountsForDirectory(dir.id).awaitAsList()
                .filter { it.language != null }
                .associate { it.language!! to it.count.toInt() }
            // Converted with toInt for the overview model, as the total counts are.
            val symCount = q.symbolCountForDirectory(dir.id).awaitAsOne()
            DirectoryOverview(
                name       = dir.name,
                path       = dir.path,
                fileCount  = dir.fileCount.toInt(),
                languageCounts = langCounts,
                symbolCount = symCount.toInt(),
                lastIndexed = dir.lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
            )
        }
        // The totals cover every directory, so they equal the sum of the per-directory figures
        // only if no files or symbols exist outside them.
        return ProjectOverview(
            directories  = dirOverviews,
            totalFiles   = totalFiles.toInt(),
            totalSymbols = totalSymbols.toInt(),
        )
    }

    /**
     * Keyed by language; unlike languageCountsForDirectory, this does no null filtering on the
     * language column.
     */
    override suspend fun symbolCountsByLanguage(): Map<String, Long> {
        return q.symbolCountsByLanguage().awaitAsList()
            .associate { it.language to it.count }
    }


    // Empties every table inside one database transaction and logs any failure.
    override suspend fun clearAll() {
        // Rows that reference chunks, symbols and files are emptied first, and files and
        // directories come last.
        try {
            // If any clear throws, the transaction rolls back, so the tables are either all
            // emptied or all left as they were.
            database.transaction {
                q.clearChunkEmbeddings()
                q.clearCrossReferences()
                q.clearTypeRelations()
                q.clearCallEdges()
                q.clearFileMetrics()
                q.clearChunks()
                q.clearSymbols()
                q.clearImports()
                q.clearFileDependencies()
                q.clearAllFiles()
                q.clearAllDirectories()
            }
        } catch (e: Exception) {
            Logger.e("AppDataRepository", "clearAll failed", e)
            // The exception is logged and then rethrown unchanged, so callers still see the
            // failure.
            throw e
        }
    }


    // ── Transactional bulk writes ─────────────────────────────────────────────

    override suspend fun insertFileWithMetadata(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String?,
        language: String?,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String?,
        symbols: List<Symbol>,
        chunks: List<CodeChunk>,
        imports: List<FileImport>,
        typeRelations: List<ParsedTypeRelation>,
        callEdges: List<ParsedCallEdge>,
        metrics: FileMetrics?,
    ): Long {
        // Validate cross-references in the input before opening
        // a transaction. parentSymbolId, parentChunkId, and symbolId are
        // input-list indices in the DTOs (pre-DB insert); they MUST
        // resolve to another element of the same input list. If they
        // don't, the caller has a bug upstream and we want a clean
        // IllegalArgumentException, not a mid-transaction crash.
        val symbolCount = symbols.size
        // In the input lists, parentSymbolId, parentChunkId, symbolId, childSymbolIndex and
        // callerSymbolIndex are all positions in the same call's lists, not database ids.
        val chunkCount = chunks.size
        // Example: chunks [class, method with parentChunkId 0] passes the range check. A
        // parentChunkId of 2 with only two chunks fails here with IllegalArgumentException before
        // any write.
        chunks.forEachIndexed { idx, chunk ->
            chunk.parentChunkId?.toInt()?.let { parentIndex ->
                require(parentIndex in 0 until chunkCount) {
                    "chunks[$idx].parentChunkId=$parentIndex references unknown chunk index (size=$chunkCount)"
                }
            }
            // A chunk's symbolId must be a valid position in symbols; null means the chunk is not
            // linked to a symbol.
            chunk.symbolId?.toInt()?.let { linkedSymbolIndex ->
                require(linkedSymbolIndex in 0 until symbolCount) {
                    "chunks[$idx].symbolId=$linkedSymbolIndex references unknown symbol index (size=$symbolCount)"
                }
            }
        }
        // Only the range is checked here. A parent index that comes after its child passes this
        // check, but the lookup during insert then finds no id.
        symbols.forEachIndexed { idx, symbol ->
            symbol.parentSymbolId?.toInt()?.let { parentIndex ->
                require(parentIndex in 0 until symbolCount) {
                    "symbols[$idx].parentSymbolId=$parentIndex references unknown symbol index (size=$symbolCount)"
                }
            }
        }
        // Type relations carry no parent index; only the child symbol must be present in this
        // call's symbols.
        typeRelations.forEachIndexed { idx, rel ->
            require(rel.childSymbolIndex in 0 until symbolCount) {
                "typeRelations[$idx].childSymbolIndex=${rel.childSymbolIndex} references unknown symbol index (size=$symbolCount)"
            }
        }
        // Call edges are checked only on the caller side; the callee is a bare name, resolved
        // later.
        callEdges.forEachIndexed { idx, edge ->
            require(edge.callerSymbolIndex in 0 until symbolCount) {
                "callEdges[$idx].callerSymbolIndex=${edge.callerSymbolIndex} references unknown symbol index (size=$symbolCount)"
            }
        }

        // All seven steps share one transaction, so a failure at any step leaves no file row and
        // no partial metadata.
        return try {
            database.transactionWithResult {
                // 1. File row.
                q.insertFile(
                    directory_id = directoryId,
                    relative_path = relativePath,
                    full_path = fullPath,
                    content = content,
                    language = language,
                    size_bytes = sizeBytes,
                    modified_date = modifiedDate,
                    last_indexed = lastIndexed,
                    content_hash = contentHash,
                )
                // The file id is read right after the file insert and before any other insert,
                // because lastInsertRowId reflects only the latest insert.
                val fileId = lastInsertRowId()

                // 2. Symbols — index-aware parentSymbolId translation.
                val symbolIdMap = mutableMapOf<Int, Long>()
                // Symbols are inserted in list order, and each position is mapped to its new row
                // id as it is stored.
                symbols.forEachIndexed { idx, sym ->
                    val parentDbId = sym.parentSymbolId?.let { symbolIdMap[it.toInt()] }
                    // When the parent's position has not been mapped yet, parentDbId is null and
                    // the symbol is stored with no parent, without raising an error.
                    q.insertSymbol(
                        file_id = fileId,
                        name = sym.name,
                        kind = sym.kind,
                        line_number = sym.lineNumber?.toLong(),
                        signature = sym.signature,
                        end_line = sym.endLine?.toLong(),
                        parent_symbol_id = parentDbId,
                    )
                    // Must be read right after insertSymbol; any other insert in between would
                    // change the value lastInsertRowId returns.
                    symbolIdMap[idx] = lastInsertRowId()
                }

                // 3. Chunks — parents before children; FK resolution goes
                //    through an index → DB-id map.
                val chunkIdMap = mutableMapOf<Int, Long>()
                // Chunks follow symbols, so every symbol position that a chunk links to already
                // has a row id.
                chunks.forEachIndexed { idx, chunk ->
                    val parentDbId = chunk.parentChunkId?.toInt()?.let { parentIndex ->
                        chunkIdMap[parentIndex]
                            ?: error("chunks[$idx].parentChunkId=$parentIndex not yet inserted; parent must precede child")
                    }
                    // Range validation makes this error unreachable for a valid position, because
                    // every symbol was inserted in step 2.
                    val linkedSymbolDbId = chunk.symbolId?.toInt()?.let { linkedSymbolIndex ->
                        symbolIdMap[linkedSymbolIndex]
                            ?: error("chunks[$idx].symbolId=$linkedSymbolIndex has no inserted symbol")
                    }
                    // symbol_id and parent_chunk_id receive database ids resolved from the two
                    // maps, never the raw list positions.
                    q.insertChunk(
                        file_id = fileId,
                        symbol_id = linkedSymbolDbId,
                        kind = chunk.kind,
                        name = chunk.name,
                        start_line = chunk.startLine.toLong(),
                        end_line = chunk.endLine.toLong(),
                        content = chunk.content,
                        parent_chunk_id = parentDbId,
                    )
                    // Recorded so that later chunks whose parentChunkId equals idx can resolve
                    // their parent's row id.
                    chunkIdMap[idx] = lastInsertRowId()
                }

                // 4. File-level imports.
                imports.forEach { imp ->
                    q.insertImport(
                        file_id = fileId,
                        imported_name = imp.importedName,
                        imported_path = imp.importedPath,
                        kind = imp.kind,
                    )
                }

                // 5. Symbol type relations.
                typeRelations.forEachIndexed { idx, rel ->
                    val childDbId = symbolIdMap[rel.childSymbolIndex]
                        ?: error("typeRelations[$idx] references unknown symbol index ${rel.childSymbolIndex} after insert")
                    // parent_symbol_id is left null; resolveTypeRelations later binds parentName
                    // to a symbol in the same directory.
                    q.insertTypeRelation(
                        symbol_id = childDbId,
                        parent_name = rel.parentName,
                        parent_symbol_id = null,
                        relation = rel.kind,
                    )
                }

                // 6. Call edges (caller_symbol_id resolved; callee_symbol_id
                //    left null).
                callEdges.forEachIndexed { idx, edge ->
                    val callerDbId = symbolIdMap[edge.callerSymbolIndex]
                        ?: error("callEdges[$idx] references unknown symbol index ${edge.callerSymbolIndex} after insert")
                    // caller_file_id is this file. callee_symbol_id stays null until
                    // resolveCallEdges matches calleeName to a symbol.
                    q.insertCallEdge(
                        caller_symbol_id = callerDbId,
                        caller_file_id = fileId,
                        callee_name = edge.calleeName,
                        callee_symbol_id = null,
                        line_number = edge.lineNumber.toLong(),
                    )
                }

                // 7. Metrics (optional).
                if (metrics != null) {
                    // Writes the metrics row with insert-or-replace, so this also works for a file
                    // id that already has metrics.
                    q.insertOrReplaceFileMetrics(
                        file_id = fileId,
                        total_lines = metrics.totalLines.toLong(),
                        code_lines = metrics.codeLines.toLong(),
                        comment_lines = metrics.commentLines.toLong(),
                        blank_lines = metrics.blankLines.toLong(),
                        cyclomatic_complexity = metrics.cyclomaticComplexity.toLong(),
                        max_function_complexity = metrics.maxFunctionComplexity.toLong(),
                        function_count = metrics.functionCount.toLong(),
                        class_count = metrics.classCount.toLong(),
                        avg_function_length = metrics.avgFunctionLength,
                    )
                }

                // The new file's row id is the transaction's result and the method's return value.
                fileId
            }
        } catch (e: Exception) {
            // The exception is logged with the file's full path and rethrown after the transaction
            // has rolled back.
            Logger.e("AppDataRepository", "insertFileWithMetadata failed for fullPath=$fullPath", e)
            throw e
        }
    }


    // CrossReference operations
    override suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String?) = database.transactionWithResult {
        // Returns the new cross-reference row id, read in the same transaction as the insert.
        q.insertCrossReference(symbolId, referencingFileId, lineNumber, context)
        lastInsertRowId()
    }
    /**
     * Removes every cross-reference recorded as occurring inside this file.
     */
    override suspend fun deleteCrossReferencesForFile(referencingFileId: Long) {
        q.deleteCrossReferencesForFile(referencingFileId)
    }
    override suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>) {
        // Keeps the first reference for each symbol and line pair. For example, (7,12,"a"),
        // (7,12,"b"), (7,13,null) leaves (7,12,"a") and (7,13,null).
        val deduped = references.distinctBy { it.symbolId to it.lineNumber }
        // The delete and the inserts share one transaction, so a failed insert restores the file's
        // earlier references instead of leaving none.
        database.transaction {
            q.deleteCrossReferencesForFile(referencingFileId)
            deduped.forEach { reference ->
                q.insertCrossReference(reference.symbolId, referencingFileId, reference.lineNumber, reference.context)
            }
        }
    }
    override suspend fun deleteFileWithMetadata(fileId: Long) {
        // Called per file by deleteFilesForDirectory, and usable on its own when a single file
        // leaves the index.
        try {
            // All eleven deletes share one transaction; an exception rolls them all back and
            // leaves the file fully indexed.
            database.transaction {
                // Cross-references go first, ahead of the symbols deleted below
                q.deleteCrossReferencesForFile(fileId)
                
                // Delete other metrics and related data
                q.deleteCallEdgesForFile(fileId)
                q.deleteCrossReferencesForSymbol(fileId)
                q.deleteTypeRelationsForFile(fileId)
                q.deleteFileMetrics(fileId)
                q.deleteEmbeddingsForFile(fileId)
                // Chunks are deleted after their embeddings. Symbols are deleted after the chunks,
                // call edges and type relations that refer to them.
                q.deleteChunksForFile(fileId)
                q.deleteSymbolsForFile(fileId)
                q.deleteImportsForFile(fileId)
                q.deleteFileDependenciesForFile(fileId)
                // The file row itself goes last, once every row keyed to its id is gone.
                q.deleteFileById(fileId)
            }
        } catch (e: Exception) {
            // Any exception is logged with the file id and rethrown to the caller.
            Logger.e("AppDataRepository", "deleteFileWithMetadata FK violation for fileId=$fileId", e)
            throw e
        }
    }


    /**
     * Line numbers are narrowed to Int; each result carries the symbol's name and kind and the
     * referencing file's paths.
     */
    override suspend fun findReferencesForSymbolName(name: String) =
        q.findReferencesForSymbolName(name).awaitAsList().map {
            CrossReferenceResult(it.symbolName, it.symbolKind, it.fullPath, it.relativePath, it.lineNumber.toInt(), it.context)
        }

    /**
     * Same mapping as findReferencesForSymbolName, limited to references within one directory.
     */
    override suspend fun findReferencesForSymbolNameInDirectory(name: String, directoryId: Long) =
        q.findReferencesForSymbolNameInDirectory(name, directoryId).awaitAsList().map {
            CrossReferenceResult(it.symbolName, it.symbolKind, it.fullPath, it.relativePath, it.lineNumber.toInt(), it.context)
        }

    /**
     * Counts the references to a single symbol row by id, not by name.
     */
    override suspend fun crossReferenceCountForSymbol(symbolId: Long) =
        q.crossReferenceCountForSymbol(symbolId).awaitAsOne()

    /**
     * A null parentSymbolId stores an unresolved relation, which resolveTypeRelations can fill in
     * later.
     */
    override suspend fun insertTypeRelation(
        childSymbolId: Long, parentName: String, parentSymbolId: Long?, kind: String
    ): Long = database.transactionWithResult {
        q.insertTypeRelation(childSymbolId, parentName, parentSymbolId, kind)
        lastInsertRowId()
    }

    /**
     * Deletes the type relations tied to this file's symbols, as deleteFileWithMetadata does
     * inside its transaction.
     */
    override suspend fun deleteTypeRelationsForFile(fileId: Long) {
        q.deleteTypeRelationsForFile(fileId)
    }

    /**
     * Finds the types that name parentName as a parent; the file path and relation kind come from
     * the query row.
     */
    override suspend fun getChildrenOfType(parentName: String) =
        q.getChildrenOfType(parentName).awaitAsList().map {
            TypeChildResult(
                childName = it.childName,
                childKind = it.childKind,
                lineNumber = it.lineNumber?.toInt(),
                signature = it.signature,
                filePath = it.fullPath,
                relativePath = it.relativePath,
                relationKind = it.relationKind
            )
        }

    override suspend fun getParentsOfType(symbolName: String) =
        q.getParentsOfType(symbolName).awaitAsList().map {
            // Only the parent name and relation kind are filled in; the four trailing fields are
            // always null.
            TypeRelationResult(it.parentName, it.relationKind, null, null, null, null)
        }

    override suspend fun resolveTypeRelations(directoryId: Long) {
        // Each parent name is bound to a symbol of that name in the directory, one in the child's
        // own file first; names with no such symbol (library types) stay unresolved.
        val relations = unresolvedTypeRelations(directoryId, Long.MAX_VALUE)
        // Long.MAX_VALUE acts as "no limit", so every unresolved relation in the directory is
        // loaded at once.
        if (relations.isEmpty()) return
        // Loads every symbol of every file in the directory, one query per file, and groups them
        // by name. For example, 40 files mean 40 queries.
        val byName = fetchFileIdsAndPathsByDirectoryId(directoryId)
            .flatMap { (fileId, _) -> symbolsForFile(fileId) }
            .groupBy { it.name }
        // Relations whose parent name matches no symbol are dropped here, so they stay unresolved
        // in the database.
        val resolved = relations.mapNotNull { rel ->
            val candidates = byName[rel.parentName] ?: return@mapNotNull null
            // Example: for parent "Base" with symbols in files 4 and 9 and a child in file 9, file
            // 9's symbol is chosen. For a child in file 2, the first listed candidate is used.
            val parent = candidates.firstOrNull { it.fileId == rel.childFileId } ?: candidates.first()
            // Maps the relation's row id to the chosen parent symbol's row id.
            rel.relationId to parent.id
        }.toMap()
        // A single transaction writes all resolutions; an empty map returns before the transaction
        // opens.
        applyTypeRelationResolutions(resolved)
    }

    override suspend fun insertCallEdge(
        callerSymbolId: Long, callerFileId: Long,
        calleeName: String, calleeSymbolId: Long?, lineNumber: Long
    ): Long = database.transactionWithResult {
        // Returns the new call-edge row id, read in the same transaction.
        q.insertCallEdge(callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber)
        lastInsertRowId()
    }


    // ── File metrics ──────────────────────────────────────────────────────────

    override suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: FileMetrics) {
        // Same column mapping as step 7 of insertFileWithMetadata, but run outside a transaction
        // and for a file that already exists.
        q.insertOrReplaceFileMetrics(
            file_id                 = fileId,
            total_lines             = metrics.totalLines.toLong(),
            code_lines              = metrics.codeLines.toLong(),
            comment_lines           = metrics.commentLines.toLong(),
            blank_lines             = metrics.blankLines.toLong(),
            cyclomatic_complexity   = metrics.cyclomaticComplexity.toLong(),
            max_function_complexity = metrics.maxFunctionComplexity.toLong(),
            function_count          = metrics.functionCount.toLong(),
            class_count             = metrics.classCount.toLong(),
            avg_function_length     = metrics.avgFunctionLength
        )
    }

    // ── Call graph ────────────────────────────────────────────────────────────

    override suspend fun deleteCallEdgesForFile(fileId: Long) {
        // Removes the call edges recorded with this file as the caller.
        q.deleteCallEdgesForFile(fileId)
    }

    /**
     * Returns the edge id, the caller file and the callee name, which are the three values
     * resolveCallEdges needs to pick a target.
     */
    override suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> =
        q.unresolvedCallEdgesForDirectory(directoryId, limit).awaitAsList()
            .map { UnresolvedCallEdge(it.id, it.callerFileId, it.calleeName) }

    override suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {
        // An empty map skips opening a transaction at all.
        if (resolved.isEmpty()) return
        // Each entry maps an unresolved call edge id to the symbol it resolved to.
        database.transaction {
            // The query takes the symbol id first and the edge id second, the reverse of the map's
            // key and value order.
            resolved.forEach { (edgeId, symbolId) ->
                q.resolveCallEdge(symbolId, edgeId)
            }
        }
    }

    /**
     * Looks up callers by the callee's name. line is narrowed to Int, and the caller's signature
     * is included.
     */
    override suspend fun getCallersForSymbolName(name: String): List<CallGraphEntry> =
        q.getCallersForSymbolName(name).awaitAsList().map {
            CallGraphEntry(it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), it.callerSignature)
        }

    override suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry> =
        q.getCalleesForSymbol(symbolId).awaitAsList().map {
            // The caller file's path fills both path fields; kind and signature are always null.
            CallGraphEntry(it.calleeName, null, it.callerFile, it.callerFile, it.lineNumber.toInt(), null)
        }

    /**
     * Same as getCallersForSymbolName but keyed by symbol id, and without the caller signature.
     */
    override suspend fun getCallersForSymbolId(symbolId: Long): List<CallGraphEntry> =
        q.getCallersForSymbolId(symbolId).awaitAsList().map {
            CallGraphEntry(it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), null)
        }

    override suspend fun resolveCallEdges(directoryId: Long) {
        // Each callee name is bound to a symbol of that name in the directory, one in the caller's
        // own file first; names with no such symbol (library calls) stay unresolved.
        val edges = unresolvedCallEdges(directoryId, Long.MAX_VALUE)
        // Returns right away when nothing is unresolved, skipping the per-file symbol loading
        // below.
        if (edges.isEmpty()) return
        // The same name index as in resolveTypeRelations: all directory symbols grouped by name,
        // so only callees defined in this directory can be matched.
        val byName = fetchFileIdsAndPathsByDirectoryId(directoryId)
            .flatMap { (fileId, _) -> symbolsForFile(fileId) }
            .groupBy { it.name }
        // Edges whose callee name matches no symbol in the directory are skipped and stay
        // unresolved.
        val resolved = edges.mapNotNull { edge ->
            val candidates = byName[edge.calleeName] ?: return@mapNotNull null
            // Example: two symbols named "parse" in files 3 and 8, called from file 8, resolve to
            // file 8's symbol. Called from file 5, the edge resolves to whichever is listed first.
            val callee = candidates.firstOrNull { it.fileId == edge.callerFileId } ?: candidates.first()
            edge.edgeId to callee.id
        }.toMap()
        // Writes every match in one transaction.
        applyCallEdgeResolutions(resolved)
    }

    /**
     * limit caps how many unresolved relations are returned; resolveTypeRelations passes
     * Long.MAX_VALUE to get them all.
     */
    override suspend fun unresolvedTypeRelations(
        directoryId: Long,
        limit: Long
    ): List<UnresolvedTypeRelation> =
        q.unresolvedTypeRelationsForDirectory(directoryId, limit)
            .awaitAsList()
            .map { UnresolvedTypeRelation(it.id, it.childFileId, it.parentName) }

    override suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {
        // With nothing to resolve, no transaction is opened.
        if (resolved.isEmpty()) return
        // Each entry maps an unresolved type relation id to the parent it resolved to.
        database.transaction {
            // Again the target id is bound first and the relation id second.
            resolved.forEach { (relationId, parentId) ->
                q.resolveTypeRelation(parentId, relationId)
            }
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // File Metrics
    // ─────────────────────────────────────────────────────────────────────────

    override suspend fun deleteFileMetrics(fileId: Long) {
        // Deletes only the metrics row; the file and its other data are left in place.
        q.deleteFileMetrics(fileId)
    }

    /**
     * Metrics are looked up by the file's full path, and null is returned when the file or its
     * metrics row is missing.
     */
    override suspend fun getFileMetricsByPath(fullPath: String): FileMetricsResult? =
        q.getFileMetrics(fullPath).awaitAsOneOrNull()?.let {
            FileMetricsResult(
                it.fullPath, it.relativePath, it.language,
                it.totalLines.toInt(), it.codeLines.toInt(), it.commentLines.toInt(),
                it.blankLines.toInt(), it.cyclomaticComplexity.toInt(),
                it.maxFunctionComplexity.toInt(), it.functionCount.toInt(),
                it.classCount.toInt(), it.avgFunctionLength
            )
        }

    /**
     * Passes threshold and limit straight to the query; every integer metric is narrowed to Int
     * for the model.
     */
    override suspend fun getFilesAboveComplexity(threshold: Long, limit: Long): List<FileMetricsResult> =
        q.getFilesAboveComplexity(threshold, limit).awaitAsList()
            .map {
                FileMetricsResult(
                    it.fullPath, it.relativePath, it.language,
                    it.totalLines.toInt(), it.codeLines.toInt(), it.commentLines.toInt(),
                    it.blankLines.toInt(), it.cyclomaticComplexity.toInt(),
                    it.maxFunctionComplexity.toInt(), it.functionCount.toInt(),
                    it.classCount.toInt(), it.avgFunctionLength
                )
            }

    /**
     * SQL SUM, AVG and MAX return null over zero rows, so each aggregate falls back to 0 and an
     * empty directory yields an all-zero summary.
     */
    override suspend fun getMetricsSummary(directoryId: Long?): ProjectMetricsSummary =
        if (directoryId != null) {
            // Summary for one directory; awaitAsOne expects exactly one aggregate row.
            val row = q.getMetricsSummaryForDirectory(directoryId).awaitAsOne()
            ProjectMetricsSummary(
                row.fileCount.toInt(),
                row.totalLines ?: 0L,
                row.totalCodeLines ?: 0L,
                row.totalCommentLines ?: 0L,
                row.totalBlankLines ?: 0L,
                row.avgComplexity ?: 0.0,
                (row.maxComplexity ?: 0L).toInt(),
                row.totalFunctions ?: 0L,
                row.totalClasses ?: 0L
            )
        } else {
            // Summary across all files, with the same null-to-zero defaults as the directory
            // branch.
            val row = q.getMetricsSummaryAll().awaitAsOne()
            ProjectMetricsSummary(
                row.fileCount.toInt(),
                row.totalLines ?: 0L,
                row.totalCodeLines ?: 0L,
                row.totalCommentLines ?: 0L,
                row.totalBlankLines ?: 0L,
                row.avgComplexity ?: 0.0,
                (row.maxComplexity ?: 0L).toInt(),
                row.totalFunctions ?: 0L,
                row.totalClasses ?: 0L
            )
        }

    /**
     * The two branches map identical columns positionally into FileMetricsResult; keep both in
     * step if its constructor changes.
     */
    override suspend fun getAllFileMetrics(directoryId: Long?): List<FileMetricsResult> =
        if (directoryId != null) {
            q.getAllFileMetricsForDirectory(directoryId).awaitAsList().map {
                FileMetricsResult(
                    it.fullPath, it.relativePath, it.language,
                    it.totalLines.toInt(), it.codeLines.toInt(), it.commentLines.toInt(),
                    it.blankLines.toInt(), it.cyclomaticComplexity.toInt(),
                    it.maxFunctionComplexity.toInt(), it.functionCount.toInt(),
                    it.classCount.toInt(), it.avgFunctionLength
                )
            }
        } else {
            q.getAllFileMetrics().awaitAsList().map {
                FileMetricsResult(
                    it.fullPath, it.relativePath, it.language,
                    it.totalLines.toInt(), it.codeLines.toInt(), it.commentLines.toInt(),
                    it.blankLines.toInt(), it.cyclomaticComplexity.toInt(),
                    it.maxFunctionComplexity.toInt(), it.functionCount.toInt(),
                    it.classCount.toInt(), it.avgFunctionLength
                )
            }
        }

    /**
     * Returns the files that this file depends on, as path pairs.
     */
    override suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult> =
        q.getDependenciesForFile(fileId).awaitAsList().map {
            DependencyResult(it.fullPath, it.relativePath)
        }


    /**
     * The reverse of getDependenciesForFile: files that depend on this file.
     */
    override suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult> =
        q.getDependentsOfFile(fileId).awaitAsList()
            .map { DependencyResult(it.fullPath, it.relativePath) }

    /**
     * Passes limit through; the null directory id selects the query over all directories.
     */
    override suspend fun findUnreferencedSymbols(directoryId: Long?, limit: Long): List<DeadCodeResult> {
        return if (directoryId != null) {
            q.findUnreferencedSymbolsForDirectory(directoryId, limit).awaitAsList()
                .map { DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature) }
        } else {
            q.findUnreferencedSymbols(limit).awaitAsList()
                .map { DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature) }
        }
    }

    override suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult {
        // Two independent lookups by name, so same-named symbols in different files are counted
        // together.
        val usages = findReferencesForSymbolName(symbolName)
        val callers = getCallersForSymbolName(symbolName)
        // Files touched either by references or by callers of the symbol
        val affectedFiles = (usages.map { it.filePath } + callers.map { it.filePath }).toSet()
        // Examples: 3 affected files give LOW, 4 give MEDIUM, 11 give HIGH and 21 give CRITICAL.
        // Each bound is a strict greater-than.
        val riskLevel = when {
            affectedFiles.size > 20 -> "CRITICAL"
            affectedFiles.size > 10 -> "HIGH"
            affectedFiles.size > 3 -> "MEDIUM"
            else -> "LOW"
        }
        // The counts cover every usage and caller found, but only the first 10 of each list are
        // returned.
        return ImpactAnalysisResult(
            symbolName,
            usages.size,
            callers.size,
            affectedFiles.size,
            riskLevel,
            usages.take(10),
            callers.take(10),
        )
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // Imports and file dependencies
    // ══════════════════════════════════════════════════════════════════════════════

    override suspend fun browseImports(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseImports(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "fileId" to row.fileId.toString(),
                "importedName" to row.importedName,
                "importedPath" to (row.importedPath ?: ""),
                "kind" to (row.kind ?: ""),
                "relativePath" to row.relativePath,
            )
        }

    /**
     * Counts all import rows, for paging with browseImports.
     */
    override suspend fun countImports(): Long =
        q.countImports().awaitAsOne()

    /**
     * Null-free string maps for display, paged by limit and offset; ids are rendered as decimal
     * text.
     */
    override suspend fun browseFileDependencies(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseFileDependencies(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "sourceFileId" to row.sourceFileId.toString(),
                "targetFileId" to row.targetFileId.toString(),
                "sourcePath" to row.sourcePath,
                "targetPath" to row.targetPath,
            )
        }

    /**
     * Total edge count, for paging with browseFileDependencies.
     */
    override suspend fun countFileDependencies(): Long =
        q.countFileDependencies().awaitAsOne()


    // ── Cross References ──

    override suspend fun browseCrossReferences(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseCrossReferences(limit, offset).awaitAsList().map { mapOf("id" to it.id.toString(), "symbolName" to it.symbolName, "lineNumber" to it.lineNumber.toString(), "context" to (it.context ?: ""), "relativePath" to it.relativePath) }

    /**
     * Total count for paging with browseCrossReferences, whose null context is shown as an empty
     * string.
     */
    override suspend fun countCrossReferences(): Long = q.countCrossReferences().awaitAsOne()

    /**
     * Maps each type relation to display strings, paged by limit and offset.
     */
    override suspend fun browseTypeRelations(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseTypeRelations(limit, offset).awaitAsList().map { mapOf("id" to it.id.toString(), "childName" to it.childName, "parentName" to it.parentName, "kind" to it.kind, "relativePath" to it.relativePath) }

    /**
     * Total count for paging with browseTypeRelations.
     */
    override suspend fun countTypeRelations(): Long = q.countTypeRelations().awaitAsOne()

    // ── Call Edges ──

    override suspend fun browseCallEdges(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseCallEdges(limit, offset).awaitAsList().map { mapOf("id" to it.id.toString(), "callerName" to it.callerName, "calleeName" to it.calleeName, "lineNumber" to it.lineNumber.toString(), "relativePath" to it.relativePath) }

    /**
     * Total count for paging with browseCallEdges.
     */
    override suspend fun countCallEdges(): Long = q.countCallEdges().awaitAsOne()

    /**
     * A null language becomes an empty string; the other metrics are rendered as decimal text.
     */
    override suspend fun browseFileMetrics(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseFileMetrics(limit, offset).awaitAsList().map { mapOf("relativePath" to it.relativePath, "language" to (it.language ?: ""), "totalLines" to it.totalLines.toString(), "codeLines" to it.codeLines.toString(), "commentLines" to it.commentLines.toString(), "complexity" to it.cyclomaticComplexity.toString(), "functions" to it.functionCount.toString(), "classes" to it.classCount.toString()) }

    /**
     * Total count for paging with browseFileMetrics.
     */
    override suspend fun countFileMetrics(): Long = q.countFileMetrics().awaitAsOne()

    /**
     * Timestamps are stored as epoch milliseconds and become Instant; a null lastIndexed means the
     * directory has not been indexed.
     */
    private fun Directories.toModel() = IndexedDirectory(
        id = id,
        path = path,
        name = name,
        lastIndexed = lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
        fileCount = fileCount.toInt(),
        bookmark = bookmark,
    )

    /**
     * toInt keeps only the low 32 bits, so sizeBytes is exact only below Int.MAX_VALUE bytes.
     */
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

    /**
     * parentSymbolId stays a database row id here, unlike the list positions used as input to
     * insertFileWithMetadata.
     */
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
     * Arguments are positional, so their order must match the CodeChunk constructor.
     */
    private fun Chunks.toModel() = CodeChunk(id, fileId, symbolId, kind, name, startLine.toInt(), endLine.toInt(), content, parentChunkId)

    /**
     * Positional mapping that relies on the FileImport constructor order.
     */
    private fun Imports.toModel() = FileImport(id, fileId, importedName, importedPath, kind)

    /**
     * The four list-file row types carry the same columns, so each has its own identical
     * conversion filling symbolCount.
     */
    private fun ListFilesBasic.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())

    private fun ListFilesWithDirectory.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())

    private fun ListFilesWithPattern.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())

    private fun ListFilesWithLanguage.toFileListResult() = FileListResult(fullPath, relativePath, language, sizeBytes?.toInt(), symbolCount = symbolCount.toInt())


    override suspend fun getSymbolContext(
        name: String,
        maxCallers: Int,
        maxCallees: Int,
        maxTests: Int,
    ): SymbolContext {
        // Each limit is clamped to 0..1000. For example, -5 becomes 0 and 5000 becomes 1000.
        val callers = maxCallers.coerceIn(0, 1000).toLong()
        val callees = maxCallees.coerceIn(0, 1000).toLong()
        val tests = maxTests.coerceIn(0, 1000).toLong()
        // Looks up one definition chunk by symbol name; when there is none, both definition fields
        // in the result are null.
        val chunkRow = q.chunkForSymbolName(name).awaitAsOneOrNull()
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
        // A limit of 0 skips its query entirely and returns an empty list.
        return SymbolContext(
            definitionChunk = def,
            definitionFilePath = chunkRow?.filePath,
            callers = if (callers == 0L) {
                emptyList()
            } else {
                // The clamped count is passed as the query's row limit.
                q.callersForSymbol(name, callers).awaitAsList().map {
                    SymbolReference(it.fullPath, it.relativePath, it.lineNumber, it.context)
                }
            },
            callees = if (callees == 0L) {
                emptyList()
            } else {
                // The name is bound to two parameters of the callee query.
                q.calleesForSymbol(name, name, callees).awaitAsList().map { SymbolCallee(it.name, it.kind) }
            },
            tests = if (tests == 0L) {
                emptyList()
            } else {
                // Each test match is returned as a pair of full and relative paths.
                q.testsForSymbol(name, tests).awaitAsList().map { FilePathRef(it.fullPath, it.relativePath) }
            },
        )
    }

    /**
     * Used for the knowledge-graph created, updated and relation timestamps in epoch milliseconds.
     */
    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    // Updates the entity matching kind and name if present, otherwise inserts it; returns its row id.
    override suspend fun upsertEntity(kind: String, name: String, summary: String?, payload: String?): Long {
        // The lookup and the write share one transaction, so no other write between them can
        // create a duplicate kind and name.
        val id = database.transactionWithResult {
            val existing = q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()
            val now = nowMillis()
            if (existing != null) {
                // Only summary, payload and updatedAt change; the original createdAt and id are
                // kept.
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
                // The new row id is read inside the same transaction as the insert.
                lastInsertRowId()
            }
        }
        // Runs only after the transaction has returned, and for both the update and the insert
        // path. A thrown exception skips the notification.
        KnowledgeSyncSignals.notifyKgWrite(kind)
        return id
    }


    // -----------------------------------------------------------------------
    // Entities
    // -----------------------------------------------------------------------

    override suspend fun listEntities(kind: String?, limit: Int): List<KgEntity> =
        (if (kind != null) q.kgListEntitiesByKind(kind, limit.coerceIn(1, 1000).toLong()).awaitAsList()
         else q.kgListAllEntities(limit.coerceIn(1, 1000).toLong()).awaitAsList())
            .map { it.toDomain() }

    /**
     * Exact match on kind and name, the same pair that upsertEntity uses to decide between update
     * and insert.
     */
    override suspend fun findEntity(kind: String, name: String): KgEntity? =
        q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()?.toDomain()

    // Team-surface write-back surface
    override suspend fun listSyncableEntities(): List<KgEntity> =
        q.listSyncableKgEntities().awaitAsList().map { it.toDomain() }

    override suspend fun updateTeamEntity(
        id: Long,
        summary: String?,
        payload: String?,
        updatedAt: Long,
        origin: String,
        remoteId: String?,
        syncedAt: Long,
    ) {
        // Overwrites content and sync fields together; origin comes from the caller here, unlike
        // insertTeamEntity.
        q.kgUpdateTeamEntity(summary, payload, updatedAt, origin, remoteId, syncedAt, id)
    }

    override suspend fun insertTeamEntity(
        kind: String,
        name: String,
        summary: String?,
        payload: String?,
        createdAt: Long,
        updatedAt: Long,
        remoteId: String?,
        syncedAt: Long,
    ): Long = database.transactionWithResult {
        // The origin column is always written as "team" for rows inserted through this method.
        q.kgInsertTeamEntity(
            kind, name, summary, payload, createdAt, updatedAt, "team", remoteId, syncedAt,
        )
        // Returns the new entity's row id, read in the same transaction.
        lastInsertRowId()
    }

    // -----------------------------------------------------------------------
    // Edges
    // -----------------------------------------------------------------------

    override suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String?) {
        // The creation time is taken when the row is written; this method does not check for
        // duplicate relations.
        q.kgInsertRelation(fromId, toId, relation, payload, nowMillis())
    }

    override suspend fun relatedTo(entityId: Long): List<KgRelation> =
        q.kgRelationsForEntity(entityId, entityId).awaitAsList().map {
            KgRelation(it.id, it.fromId, it.toId, it.relation, it.payload, it.createdAt)
        }

    // -----------------------------------------------------------------------
    // Mappers
    // -----------------------------------------------------------------------

    private fun Kg_entities.toDomain() = KgEntity(
        id          = id,
        kind        = kind,
        name        = name,
        summary     = summary,
        payload     = payload,
        createdAt   = createdAt,
        updatedAt   = updatedAt,
        origin      = origin,
        remoteId    = remoteId,
        syncedAt    = syncedAt,
    )


    override suspend fun markEntitySynced(id: Long, remoteId: String?, syncedAt: Long) {
        // The query takes remoteId and syncedAt first and the entity id last.
        q.kgMarkEntitySynced(
            remoteId,
            syncedAt,
            id,
        )
    }

    override suspend fun deleteTeamEntity(id: Long) {
        // Deletes the entity row by id; this code removes no relation rows along with it.
        q.kgDeleteTeamEntity(id)
    }

    override suspend fun searchEntities(query: String, limit: Int): List<KgEntity> {
        // The limit is clamped to 1..500, so 0 still returns up to one row. The query string is
        // passed without added wildcards.
        return q.kgSearchEntities(query, limit.coerceIn(1, 500).toLong())
            .awaitAsList()
            .map { it.toDomain() }
    }

    override suspend fun getKnowledgeSyncState(businessId: String): KnowledgeSyncStateRow? {
        // Returns null when no sync state has been stored yet for the business id.
        return q.getKnowledgeSyncState(businessId)
            .awaitAsOneOrNull()
            ?.let { KnowledgeSyncStateRow(it.businessId, it.serverCursor, it.lastPushAt, it.lastPullAt) }
    }

    override suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow) {
        // Writes all four fields at once, keyed by the business id.
        q.setKnowledgeSyncState(
            business_id = state.businessId,
            server_cursor = state.serverCursor,
            last_push_at = state.lastPushAt,
            last_pull_at = state.lastPullAt,
        )
    }

    override suspend fun insertAgentRun(run: AgentRunRecord) {
        // Named arguments map every record field to its column; the run id comes from the record,
        // not from the database.
        q.insertAgentRun(
            id = run.id,
            title = run.title,
            prompt = run.prompt,
            model = run.model,
            provider_id = run.providerId,
            status = run.status,
            source = run.source,
            started_at = run.startedAt,
            completed_at = run.completedAt,
            input_tokens = run.inputTokens,
            output_tokens = run.outputTokens,
            cost_micros = run.costMicros,
            transcript_json = run.transcriptJson,
            transcript_path = run.transcriptPath,
            edit_count = run.editCount,
            agent_id = run.agentId,
            agent_version = run.agentVersion,
        )
    }

    override suspend fun updateAgentRunStatus(
        id: String,
        status: String,
        completedAt: Long?,
        inputTokens: Long,
        outputTokens: Long,
        costMicros: Long,
        editCount: Long,
        transcriptJson: String?,
        transcriptPath: String?,
    ) {
        // The id is bound last, as the selector for the row to update.
        q.updateAgentRunStatus(
            status = status,
            completed_at = completedAt,
            input_tokens = inputTokens,
            output_tokens = outputTokens,
            cost_micros = costMicros,
            edit_count = editCount,
            transcript_json = transcriptJson,
            transcript_path = transcriptPath,
            id = id,
        )
    }

    override suspend fun listAgentRuns(limit: Long): List<AgentRunRecord> {
        // The limit is clamped to 1..1000, so 0 still returns one run.
        return q.listAgentRuns(limit.coerceIn(1, 1000))
            .awaitAsList()
            .map { it.toRecord() }
    }

    override suspend fun getAgentRunById(id: String): AgentRunRecord? {
        // Returns null when no run has this id.
        return q.getAgentRunById(id)
            .awaitAsOneOrNull()
            ?.toRecord()
    }


    // ── Agent runs & model calls ─────────────────────────────────────
    override suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate> =
        q.listAgentRunIdsBeyond(keep.coerceAtLeast(0L)).awaitAsList().map {
            AgentRunPruneCandidate(it.id, it.transcriptPath)
        }

    override suspend fun deleteAgentRunsByIds(ids: List<String>) {
        // An empty list returns before any statement runs.
        if (ids.isEmpty()) return
        q.deleteAgentRunsByIds(ids)
    }

    /**
     * Positional mapping whose 17 arguments must stay in AgentRunRecord's constructor order.
     */
    private fun Agent_runs.toRecord() = AgentRunRecord(
        id, title, prompt, model, providerId, status, source,
        startedAt, completedAt, inputTokens, outputTokens, costMicros,
        transcriptJson, transcriptPath, editCount, agentId, agentVersion,
    )

    override suspend fun insertModelCall(call: ModelCallRecord) {
        // The Boolean isLocal is stored as 1 or 0 and read back by comparing with 1.
        q.insertModelCall(
            call.createdAt, call.source, call.providerId, call.modelId,
            call.inputTokens, call.outputTokens, if (call.isLocal) 1L else 0L,
        )
    }

    /**
     * Returns the model call rows from the given time onward, with isLocal converted back to a
     * Boolean.
     */
    override suspend fun modelCallsSince(since: Long): List<ModelCallRecord> =
        q.modelCallsSince(since).awaitAsList().map {
            ModelCallRecord(
                it.createdAt, it.source, it.providerId, it.modelId,
                it.inputTokens, it.outputTokens, it.isLocal == 1L,
            )
        }

    override suspend fun modelCallStatsSince(since: Long): ModelCallStats =
        q.modelCallStatsSince(since).awaitAsOne().let {
            // Sums over zero rows are null and become 0, so a period with no calls yields all
            // zeros.
            ModelCallStats(it.totalCalls, it.localCalls ?: 0L, it.totalInputTokens ?: 0L, it.totalOutputTokens ?: 0L)
        }

    override suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup> =
        q.modelCallsByModelSince(since).awaitAsList().map {
            // One group per model and provider pair, with isLocal decoded from 1 or 0.
            ModelCallGroup(it.modelId, it.providerId, it.isLocal == 1L, it.calls, it.inputTokens, it.outputTokens)
        }

    /**
     * Counts every stored model call, whatever its time.
     */
    override suspend fun countModelCalls(): Long = q.countModelCalls().awaitAsOne()

    // ── Tool calls ───────────────────────────────────────────────────
    override suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Boolean, tokenEstimate: Long) {
        // success is stored as 1 or 0, matching the encoding used for model calls.
        q.insertToolCall(createdAt, toolName, durationMs, if (success) 1L else 0L, tokenEstimate)
    }

    override suspend fun toolCallStatsSince(since: Long): ToolCallStats =
        q.toolCallStatsSince(since).awaitAsOne().let {
            // With no calls in the period, success count, duration, token estimate and first call
            // time all fall back to 0.
            ToolCallStats(
                it.totalCalls,
                it.successCalls ?: 0L,
                it.totalDurationMs ?: 0L,
                it.totalTokenEstimate ?: 0L,
                it.firstCallAt ?: 0L,
            )
        }


    override suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> =
        q.toolCallsByToolSince(since).awaitAsList().map {
            // Per-tool totals and the longest and shortest durations, passed through without null
            // handling.
            ToolCallGroup(it.toolName, it.calls, it.successes, it.totalDurationMs, it.maxDurationMs, it.minDurationMs, it.totalTokenEstimate)
        }
    override suspend fun countToolCalls(): Long = q.countToolCalls().awaitAsOne()
    /**
     * Prunes tool calls older than the cutoff; clearToolCalls removes every row.
     */
    override suspend fun deleteToolCallsBefore(before: Long) { q.deleteToolCallsBefore(before) }
    override suspend fun clearToolCalls() { q.clearToolCalls() }

    /**
     * Writes the chunk's vector, model, dimension count and content hash in one statement.
     */
    override suspend fun upsertChunkEmbedding(
        chunkId: Long, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long
    ) { q.upsertChunkEmbedding(chunkId, model, dims, vector, contentHash, updatedAt) }

    /**
     * Returns the chunk id, hash and model of each stored embedding, for comparison against
     * current chunk content.
     */
    override suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow> =
        q.getEmbeddingHashes(directoryId).awaitAsList()
            .map { EmbeddingHashRow(it.chunkId, it.contentHash, it.model) }

    override suspend fun listEmbeddings(directoryId: Long?): List<ChunkEmbeddingRecord> {
        // The directory and all-rows queries return distinct row types, so each is mapped on its own.
        return if (directoryId != null) q.listEmbeddingsForDirectory(directoryId).awaitAsList().map {
            // Positional mapping that must follow the ChunkEmbeddingRecord constructor order.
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
        // afterChunkId and pageSize go straight to the paged queries; a null directory id pages
        // over every embedding.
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


    override suspend fun deleteEmbeddingsForFile(fileId: Long) {
        // Also run by deleteFileWithMetadata before the file's chunks are removed.
        q.deleteEmbeddingsForFile(fileId)
    }

    override suspend fun countEmbeddings(): Long =
        q.countEmbeddings().awaitAsOne()

    // -------------------
    // Conversations
    // -------------------

    override suspend fun upsertConversation(
        id: String,
        title: String,
        createdAt: Long,
        updatedAt: Long,
        messageCount: Long,
        businessId: String,
        workspaceId: String,
    ) {
        // Arguments are positional, so their order must match the generated statement's
        // parameters.
        q.upsertConversation(
            id,
            title,
            createdAt,
            updatedAt,
            messageCount,
            businessId,
            workspaceId,
        )
    }

    override suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long) {
        // The title is bound first and the id last.
        q.updateConversationTitle(title, updatedAt, id)
    }


    override suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long) {
        // Stores the message count given by the caller; it is not recounted from message rows.
        q.updateConversationCount(messageCount, updatedAt, id)
    }

    override suspend fun listConversations(): List<ConversationRecord> =
        q.listConversations().awaitAsList().map { row ->
            ConversationRecord(
                id = row.id,
                title = row.title,
                createdAt = row.createdAt,
                updatedAt = row.updatedAt,
                messageCount = row.messageCount,
                businessId = row.businessId,
                workspaceId = row.workspaceId,
                privateMode = row.private_mode != 0L,
            )
        }

    override suspend fun getConversationPrivateMode(id: String): Boolean =
        (q.getConversationPrivateMode(id).awaitAsOneOrNull() ?: 0L) != 0L

    override suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {
        // Encoded as 1 or 0, consistent with how listConversations and getConversationPrivateMode
        // decode it.
        q.setConversationPrivateMode(if (privateMode) 1L else 0L, updatedAt, id)
    }

    override suspend fun deleteConversation(id: String) {
        // All four deletes share one transaction, so the conversation row goes only if its
        // messages, images and embeddings go too.
        database.transaction {
            // Delete message-linked rows BEFORE deleting messages.
            q.deleteMessageImagesForConversation(id)
            q.deleteMessageEmbeddingsForConversation(id)
            q.deleteMessagesForConversation(id)
            q.deleteConversation(id)
        }
    }


    override suspend fun insertConversationMessage(
        id: String,
        conversationId: String,
        seq: Long,
        turnId: String,
        role: String,
        content: String,
        toolName: String?,
        toolCallsJson: String?,
        createdAt: Long,
    ) {
        // The message id and seq come from the caller; this method does not check seq for
        // uniqueness.
        q.insertConversationMessage(
            id = id,
            conversationId = conversationId,
            seq = seq,
            turnId = turnId,
            role = role,
            content = content,
            toolName = toolName,
            toolCallsJson = toolCallsJson,
            createdAt = createdAt,
        )
    }

    override suspend fun listConversationMessages(
        conversationId: String,
    ): List<ConversationMessageRecord> =
        q.listConversationMessages(conversationId).awaitAsList().map { it.toMessageRecord() }

    /**
     * Returns the stored message ids as a set, for a fast membership check.
     */
    override suspend fun persistedMessageIds(conversationId: String): Set<String> =
        q.persistedMessageIds(conversationId).awaitAsList().toSet()

    override suspend fun maxSeqForConversation(conversationId: String): Long =
        q.maxSeqForConversation(conversationId).awaitAsOne().maxSeq ?: -1L

    override suspend fun clearConversationMessages(conversationId: String) {
        // Images + embeddings + messages together, so clearing a conversation
        // doesn't orphan any of the three.
        database.transaction {
            q.deleteMessageImagesForConversation(conversationId)
            q.deleteMessageEmbeddingsForConversation(conversationId)
            q.deleteMessagesForConversation(conversationId)
        }
    }

    override suspend fun searchConversationMessages(
        query: String,
        conversationId: String?,
        limit: Long,
    ): List<ConversationMessageRecord> {
        // The query is wrapped in % on both sides, so a substring anywhere in the content matches.
        val pattern = "%$query%"
        val rows =
            if (conversationId != null) {
                q.searchConversationMessagesInConversation(conversationId, pattern, limit)
                    .awaitAsList()
            } else {
                q.searchConversationMessages(pattern, limit).awaitAsList()
            }
        // Both branches produce the same row type, so one mapping covers them.
        return rows.map { it.toMessageRecord() }
    }

    override suspend fun insertMessageImage(record: MessageImageRecord) {
        // Named arguments; the image may be stored as filePath, as base64, or both, exactly as
        // given.
        q.insertMessageImage(
            id = record.id,
            messageId = record.messageId,
            conversationId = record.conversationId,
            ordinal = record.ordinal,
            mediaType = record.mediaType,
            byteSize = record.byteSize,
            filePath = record.filePath,
            base64 = record.base64,
            createdAt = record.createdAt,
        )
    }

  override suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> =
    q.listMessageImagesForConversation(conversationId).awaitAsList().map {
      // Positional mapping in MessageImageRecord constructor order.
      MessageImageRecord(it.id, it.messageId, it.conversationId, it.ordinal, it.mediaType, it.byteSize, it.filePath, it.base64, it.createdAt)
    }

  override suspend fun messageImagePathsForConversation(conversationId: String): List<String> =
    q.messageImagePathsForConversation(conversationId).awaitAsList().mapNotNull { it.filePath }

  override suspend fun deleteMessageImagesForConversation(conversationId: String) {
    q.deleteMessageImagesForConversation(conversationId)
  }

  override suspend fun upsertMessageEmbedding(
    messageId: String, conversationId: String, businessId: String,
    model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long,
  ) {
    // Stores the embedding with its conversation, business, model and content hash in one
    // statement.
    q.upsertMessageEmbedding(messageId, conversationId, businessId, model, dims, vector, contentHash, updatedAt)
  }

  /**
   * Returns message id, hash and model for each embedding in the conversation.
   */
  override suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow> =
    q.messageEmbeddingHashes(conversationId).awaitAsList()
      .map { MessageEmbeddingHashRow(it.messageId, it.contentHash, it.model) }

  override suspend fun listMessageEmbeddings(conversationId: String?, businessId: String?): List<MessageEmbeddingRecord> =
    when {
      conversationId != null -> q.listMessageEmbeddingsForConversation(conversationId).awaitAsList()
        .map { MessageEmbeddingRecord(it.messageId, it.model, it.dims, it.vector, it.conversationId, it.seq, it.turnId, it.role, it.content) }
      businessId != null -> q.listMessageEmbeddingsForBusiness(businessId).awaitAsList()
        .map { MessageEmbeddingRecord(it.messageId, it.model, it.dims, it.vector, it.conversationId, it.seq, it.turnId, it.role, it.content) }
      else -> emptyList()
    }

  override suspend fun deleteMessageEmbeddingsForConversation(conversationId: String)  {
    q.deleteMessageEmbeddingsForConversation(conversationId)
  }

  private fun <T : Throwable> rethrow(error: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    throw error as T
  }

    // ── Training jobs, attempts, metrics, datasets, lineage and test samples ──

    private suspend fun writeTrainingJob(job: TrainingJobRecord, insert: Boolean): Long = with(job.toRow()) {
        if (insert) {
            // In the insert, the id is the first argument; in the update, it is the last, as the
            // row selector.
            q.insertTrainingJob(
                id, kind, state, phase, name, specJson, specHash, specVersion, resolvedHash, host, backend,
                runtimeProfile, runDir, attempt, stepsDone, stepsTotal, lastLoss, lastEvalLoss, baselineEvalLoss,
                etaSeconds, lastSeq, checkpointPath, resumeFidelity, stopReason, parkedReason, failureCode,
                failureMessage, failureHint, failureRetryable, outputModelIds, parentJobId, parentModelId,
                submittedBy, idempotencyKey, priority, createdAt, startedAt, updatedAt, finishedAt, purgedAt,
            )
        } else {
            q.updateTrainingJob(
                kind, state, phase, name, specJson, specHash, specVersion, resolvedHash, host, backend,
                runtimeProfile, runDir, attempt, stepsDone, stepsTotal, lastLoss, lastEvalLoss, baselineEvalLoss,
                etaSeconds, lastSeq, checkpointPath, resumeFidelity, stopReason, parkedReason, failureCode,
                failureMessage, failureHint, failureRetryable, outputModelIds, parentJobId, parentModelId,
                submittedBy, idempotencyKey, priority, createdAt, startedAt, updatedAt, finishedAt, purgedAt, id,
            )
        }
    }

    /** False when a job with the same id is already stored. */
    override suspend fun insertTrainingJob(job: TrainingJobRecord): Boolean = writeTrainingJob(job, insert = true) > 0

    override suspend fun updateTrainingJob(job: TrainingJobRecord) {
        // Ignores the count returned by the update, so updating a missing id goes unnoticed here.
        writeTrainingJob(job, insert = false)
    }

    override suspend fun updateTrainingJobAtomically(
        id: String,
        mutate: (TrainingJobRecord) -> TrainingJobRecord,
    ): TrainingJobRecord? = database.transactionWithResult {
        // The write comes before the read, so the transaction holds the write lock (waiting out busy_timeout)
        // and no other connection writes between the read and the update (SQLITE_BUSY_SNAPSHOT).
        q.lockTrainingJob(id)
        // A missing job returns null without calling mutate. A row whose conversion yields null is
        // handled the same way.
        val current = q.selectTrainingJob(id).awaitAsOneOrNull()?.toTrainingJobRecord() ?: return@transactionWithResult null
        // mutate is a plain, non-suspend function type and runs while the write lock is held. The
        // value returned is exactly what was written.
        mutate(current).also { writeTrainingJob(it, insert = false) }
    }

    override suspend fun selectTrainingJob(id: String): TrainingJobRecord? =
        q.selectTrainingJob(id).awaitAsOneOrNull()?.toTrainingJobRecord()

    override suspend fun selectTrainingJobs(
        state: JobState?,
        kind: JobKind?,
        limit: Long,
        beforeCreatedAt: Long?,
    ): List<TrainingJobRecord> =
        q.selectTrainingJobs(state?.wire, kind?.wire, beforeCreatedAt, limit).awaitAsList()
            .mapNotNull { it.toTrainingJobRecord() }

    /**
     * sinceMillis is passed to the key lookup alongside the key.
     */
    override suspend fun selectTrainingJobByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord? =
        q.selectTrainingJobByIdempotencyKey(key, sinceMillis).awaitAsOneOrNull()?.toTrainingJobRecord()

    override suspend fun insertTrainingAttempt(attempt: TrainingAttemptRecord) {
        with(attempt.toRow()) {
            // this.attempt is needed because a bare attempt would mean the method's parameter, not
            // the row's attempt field.
            q.insertTrainingAttempt(
                jobId, this.attempt, rootPid, rootStartedAt, workerPid, resumedFrom, resumeFidelity,
                ingestOffset, exitCode, exitSignal, endState, startedAt, endedAt,
            )
        }
    }

    override suspend fun updateTrainingAttempt(attempt: TrainingAttemptRecord) {
        with(attempt.toRow()) {
            // jobId and attempt come last as the key, after the fields being updated.
            q.updateTrainingAttempt(
                rootPid, rootStartedAt, workerPid, resumedFrom, resumeFidelity, ingestOffset, exitCode,
                exitSignal, endState, startedAt, endedAt, jobId, this.attempt,
            )
        }
    }

    override suspend fun upsertTrainingAttempt(attempt: TrainingAttemptRecord) {
        with(attempt.toRow()) {
            // Same argument order as insertTrainingAttempt, so both key values come first.
            q.upsertTrainingAttempt(
                jobId, this.attempt, rootPid, rootStartedAt, workerPid, resumedFrom, resumeFidelity,
                ingestOffset, exitCode, exitSignal, endState, startedAt, endedAt,
            )
        }
    }

    override suspend fun selectTrainingAttempts(jobId: String): List<TrainingAttemptRecord> =
        q.selectTrainingAttempts(jobId).awaitAsList().map { it.toTrainingAttemptRecord() }

    override suspend fun insertTrainingMetrics(rows: List<TrainingMetricRow>) {
        // All rows are written inside one transaction, through a helper that receives this
        // repository.
        database.transaction { insertTrainingMetrics(this@AppDataRepositoryImpl, rows) }
    }

    override suspend fun selectTrainingMetrics(jobId: String, afterStep: Long, kind: String?): List<TrainingMetricRow> =
        q.selectTrainingMetrics(jobId, afterStep, kind).awaitAsList().map {
            // attempt is narrowed to Int; all other columns pass through unchanged.
            TrainingMetricRow(
                it.id, it.jobId, it.attempt.toInt(), it.step, it.kind, it.loss, it.lr, it.gradNorm,
                it.tokensSeen, it.tokPerSec, it.peakMemBytes, it.createdAt,
            )
        }

    override suspend fun deleteTrainingMetricsForJob(jobId: String) {
        q.deleteTrainingMetricsForJob(jobId)
    }

    override suspend fun upsertTrainingDataset(dataset: DatasetInfo) {
        with(dataset.toRow()) {
            // The dataset is converted to its row form first, and its fields are passed
            // positionally.
            q.upsertTrainingDataset(id, sha256, path, sourceName, formatGuess, rows, sizeBytes, origin, parentIds, createdAt)
        }
    }

    override suspend fun selectTrainingDataset(id: String): DatasetInfo? =
        q.selectTrainingDataset(id).awaitAsOneOrNull()?.toDatasetInfo()

    override suspend fun selectTrainingDatasets(): List<DatasetInfo> =
        q.selectTrainingDatasets().awaitAsList().map { it.toDatasetInfo() }

    override suspend fun upsertLineage(row: LocalModelLineageRow) {
        with(row) {
            // 24 positional arguments that must stay in the statement's parameter order.
            q.upsertLineage(
                id, origin, kind, format, location, path, sha256, sizeBytes, arch, paramCount, quant, ctxLen,
                chatTemplateSha, baseRef, parentModelId, jobId, specHash, resolvedHash, datasetSha256,
                verification, status, displayName, createdAt, updatedAt,
            )
        }
    }

    override suspend fun markLineageMissing(id: String, updatedAt: Long) {
        // Sets the status column to the literal "missing" along with the new update time.
        q.markLineageMissing("missing", updatedAt, id)
    }

    override suspend fun selectLineage(): List<LocalModelLineageRow> =
        q.selectLineage().awaitAsList().map { it.toLineageRow() }

    override suspend fun selectLineageById(id: String): LocalModelLineageRow? =
        q.selectLineageById(id).awaitAsOneOrNull()?.toLineageRow()

    override suspend fun selectLineageByParent(parentModelId: String): List<LocalModelLineageRow> =
        q.selectLineageByParent(parentModelId).awaitAsList().map { it.toLineageRow() }

    override suspend fun selectLineageByJob(jobId: String): List<LocalModelLineageRow> =
        q.selectLineageByJob(jobId).awaitAsList().map { it.toLineageRow() }

    override suspend fun insertTestSample(sample: ModelTestSample): Long = database.transactionWithResult {
        // The prompt list is stored as a JSON string through trainingJson. A null verdict is
        // stored as a null wire value.
        q.insertTestSample(
            sample.modelId, sample.compareModelId, sample.jobId, sample.source,
            trainingJson.encodeToString(PromptListSerializer, sample.prompt), sample.output,
            sample.verdict?.wire, sample.correction, sample.exportedTo, sample.createdAt,
        )
        // Returns the new sample's row id, read in the same transaction.
        lastInsertRowId()
    }

    override suspend fun selectTestSamples(modelId: String): List<ModelTestSample> =
        q.selectTestSamples(modelId).awaitAsList().map { it.toModelTestSample() }

    override suspend fun markTestSamplesExported(ids: List<Long>, datasetId: String) {
        // All ids are marked through the helper inside one transaction, so either every sample is
        // marked or none is.
        database.transaction { markTestSamplesExported(this@AppDataRepositoryImpl, ids, datasetId) }
    }
}
