package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.ProjectMetricsSummary

@StabilityInferred(parameters = 0)
class AppDataRepositoryImpl() : AppDataRepository {

    // ─────────────────────────────────────────────────────────────────────────
    // File Metrics
    // ─────────────────────────────────────────────────────────────────────────

    override suspend fun deleteFileMetrics(fileId: Long) {
        q.deleteFileMetrics(fileId)
    }

    /**
     * Null when no row matches the path; awaitAsOneOrNull throws if the query yields more than one
     * row.
     */
    override suspend fun getFileMetricsByPath(fullPath: String): FileMetricsResult? =
        q.getFileMetrics(fullPath).awaitAsOneOrNull()?.let {
            // Long counts are narrowed with toInt(), which keeps only the low 32 bits, so a value
            // above Int.MAX_VALUE wraps to a wrong number. avgFunctionLength is passed through
            // unchanged.
            FileMetricsResult(
                it.fullPath, it.relativePath, it.language,
                it.totalLines.toInt(), it.codeLines.toInt(), it.commentLines.toInt(),
                it.blankLines.toInt(), it.cyclomaticComplexity.toInt(),
                it.maxFunctionComplexity.toInt(), it.functionCount.toInt(),
                it.classCount.toInt(), it.avgFunctionLength
            )
        }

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
     * A null directoryId means the summary covers every file rather than one directory.
     */
    override suspend fun getMetricsSummary(directoryId: Long?): ProjectMetricsSummary =
        if (directoryId != null) {
            // awaitAsOne throws unless exactly one row comes back.
            val row = q.getMetricsSummaryForDirectory(directoryId).awaitAsOne()
            // The aggregate columns are nullable. Each null becomes zero, so a directory with no
            // files gives an all-zero summary instead of failing.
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
     * A null directoryId returns metrics for all files; otherwise only that directory's files are
     * returned.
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
     * Only fullPath and relativePath are kept from each dependency row.
     */
    override suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult> =
        q.getDependenciesForFile(fileId).awaitAsList().map {
            DependencyResult(it.fullPath, it.relativePath)
        }
}
