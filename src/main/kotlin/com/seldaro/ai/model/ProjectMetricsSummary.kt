package com.seldaro.ai.model

/**
 * Summary of code quality metrics across the entire project.
 */
data class ProjectMetricsSummary(
    val totalFiles: Int,
    val totalLines: Long,
    val totalCodeLines: Long,
    val totalCommentLines: Long,
    val totalBlankLines: Long,
    val avgComplexity: Double,
    val maxComplexity: Int,
    val totalFunctions: Long,
    val totalClasses: Long
)
