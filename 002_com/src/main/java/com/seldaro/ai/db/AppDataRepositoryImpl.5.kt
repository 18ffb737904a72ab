package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.TextSearchResult

@StabilityInferred(parameters = 0)
class AppDataRepositoryImpl(private val db: SeldaroAIDatabaseWrapper) : AppDataRepository {

    /**
     * Null when db does not implement FtsSetup; searchText then returns only LIKE results.
     */
    private val fts = db as? FtsSetup

    override suspend fun deleteFileDependenciesForFile(sourceFileId: Long) {
        q.deleteFileDependenciesForFile(sourceFileId)
    }

    /**
     * Runs FTS and LIKE searches and merges them, keeping FTS order first and dropping LIKE hits
     * whose fullPath FTS already found. With limit 3, FTS [A, B] and LIKE [B, C, D] give [A, B,
     * C].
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
                    TextSearchResult(fullPath = it.fullPath, relativePath = it.relativePath, snippet = "")
                }
            } ?: emptyList()
        // Also run LIKE-based search
        val likeResults = searchTextLike(query, directoryId, language, limit)
        // Merge: FTS results first, then LIKE matches whose path was not already found
        if (ftsResults.isEmpty()) return likeResults
        val ftsPaths = ftsResults.mapTo(mutableSetOf()) { it.fullPath }
        // Each source is capped at limit on its own, so the merged list is trimmed to limit again.
        return (ftsResults + likeResults.filterNot { it.fullPath in ftsPaths }).take(limit.toInt())
    }

    /** LIKE-based search, filtered by directory and/or language when given. */
    private suspend fun searchTextLike(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // An empty query gives "%%", which matches any non-null text.
        val pattern = "%$query%"
        return when {
            // Both-filter case must come first, since the later branches each test only one
            // filter.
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
                        TextSearchResult(
                            fullPath = it.fullPath,
                            relativePath = it.relativePath,
                            snippet = ""
                        )
                    }
            directoryId != null ->
                q.searchTextWithDirectory(pattern, pattern, directoryId, limit).awaitAsList().map {
                    TextSearchResult(
                        fullPath = it.fullPath,
                        relativePath = it.relativePath,
                        snippet = ""
                    )
                }
            language != null ->
                q.searchTextWithLanguage(pattern, pattern, language, limit).awaitAsList().map {
                    TextSearchResult(
                        fullPath = it.fullPath,
                        relativePath = it.relativePath,
                        snippet = ""
                    )
                }
            else ->
                q.searchTextBasic(pattern, pattern, limit).awaitAsList().map {
                    TextSearchResult(
                        fullPath = it.fullPath,
                        relativePath = it.relativePath,
                        snippet = ""
                    )
                }
        }
    }
}
