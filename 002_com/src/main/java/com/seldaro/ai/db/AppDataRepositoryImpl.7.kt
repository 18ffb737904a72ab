package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.DirectoryOverview
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.ProjectOverview
import kotlin.time.Instant

// This file shows part 7 of the class AppDataRepositoryImpl. This part holds the
// suspending queries that read language counts, file structure, project overview
// and symbol counts from the database. Used here but declared in other parts:
//   val q: SeldaroAIQueries
@StabilityInferred(parameters = 0)
class AppDataRepositoryImpl : AppDataRepository {

    /**
     * Rows with a null language are dropped. If a language repeats, associate keeps the last row's
     * count.
     */
    override suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long> {
        return q.languageCountsForDirectory(directoryId).awaitAsList()
            .filter { it.language != null }
            .associate { it.language!! to it.count }
    }

    override suspend fun getFileStructure(fullPath: String): List<FileStructureEntry> {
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

    override suspend fun getProjectOverview(): ProjectOverview {
        val dirs = q.fetchAllDirectories().awaitAsList()
        val totalFiles   = q.totalFileCount().awaitAsOne()
        val totalSymbols = q.totalSymbolCount().awaitAsOne()
        // Each directory issues its own language and symbol queries. Totals come from separate
        // queries, not from summing these per-directory values.
        val dirOverviews = dirs.map { dir ->
            val langCounts = q.languageCountsForDirectory(dir.id).awaitAsList()
                .filter { it.language != null }
                .associate { it.language!! to it.count.toInt() }
            val symCount = q.symbolCountForDirectory(dir.id).awaitAsOne()
            DirectoryOverview(
                name       = dir.name,
                path       = dir.path,
                fileCount  = dir.fileCount.toInt(),
                langCounts = langCounts,
                symbolCount = symCount.toInt(),
                lastIndexed = dir.lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
            )
        }
        return ProjectOverview(
            directories  = dirOverviews,
            totalFiles   = totalFiles.toInt(),
            totalSymbols = totalSymbols.toInt(),
        )
    }

    /**
     * Unlike the per-directory counts, rows are not filtered here. A repeated language keeps its
     * last count.
     */
    override suspend fun symbolCountsByLanguage(): Map<String, Long> {
        return q.symbolCountsByLanguage().awaitAsList()
            .associate { it.language to it.count }
    }
}
