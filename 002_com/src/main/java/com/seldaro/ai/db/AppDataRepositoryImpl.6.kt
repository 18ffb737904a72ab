package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.SymbolSearchResult

class AppDataRepositoryImpl : AppDataRepository {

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
        // Wraps the query for a substring LIKE match, e.g. "parse" becomes "%parse%". An empty
        // query gives "%%" and matches every row, and any % or _ in the query also act as
        // wildcards.
        val searchPattern = "%${query}%"

        // Branches are tried in order, so the combined query runs only when both kind and
        // directoryId are non-null. Each query receives the same pattern twice, once per
        // placeholder.
        return when {
            // All four branches map rows the same way: a null lineNumber stays null, otherwise it
            // is narrowed from Long to Int.
            kind != null && directoryId != null -> q.searchSymbolsWithKindAndDirectory(
                searchPattern, searchPattern, kind, directoryId, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    line = row.lineNumber?.toInt(),
                    signature = row.signature,
                    fullPath = row.fullPath,
                    relativePath = row.relativePath
                )
            }
            kind != null -> q.searchSymbolsWithKind(
                searchPattern, searchPattern, kind, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    line = row.lineNumber?.toInt(),
                    signature = row.signature,
                    fullPath = row.fullPath,
                    relativePath = row.relativePath
                )
            }
            directoryId != null -> q.searchSymbolsWithDirectory(
                searchPattern, searchPattern, directoryId, limit, offset
            ).awaitAsList().map { row ->
                SymbolSearchResult(
                    name = row.name,
                    kind = row.kind,
                    line = row.lineNumber?.toInt(),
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
                    line = row.lineNumber?.toInt(),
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
        // Only one filter applies: directoryId wins over pattern, and pattern over language, so
        // later filters are ignored when an earlier one is set.
        return when {
            directoryId != null -> q.listFilesWithDirectory(
                directoryId, limit, offset
            ).awaitAsList().map { it.toFileListResult() }
            // The pattern is passed as given, without the % wrapping that searchSymbols adds.
            pattern != null -> q.listFilesWithPattern(
                pattern, limit, offset
            ).awaitAsList().map { it.toFileListResult() }
            language != null -> q.listFilesWithLanguage(
                language, limit, offset
            ).awaitAsList().map { it.toFileListResult() }
            else -> q.listFilesBasic(
                limit, offset
            ).awaitAsList().map { it.toFileListResult() }
        }
    }

}
