/*
 * Immutable holder for directory metric totals; fileCount is the only non-nullable field, so
 * callers must handle absent totals.
 */
package com.seldaro.ai.db

data class GetMetricsSummaryForDirectory(
    val fileCount: Long,
    val totalLines: Long?,
    val totalCodeLines: Long?,
    val totalCommentLines: Long?,
    val totalBlankLines: Long?,
    val avgComplexity: Double?,
    val maxComplexity: Long?,
    val totalFunctions: Long?,
    val totalClasses: Long?
)
