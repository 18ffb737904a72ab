package com.seldaro.ai.parser

/**
 * File-level code quality metrics.
 */
data class FileMetrics(
    val totalLines: Int,
    val codeLines: Int,
    val commentLines: Int,
    val blankLines: Int,
    val cyclomaticComplexity: Int,
    val maxFunctionComplexity: Int,
    val functionCount: Int,
    val classCount: Int,
    val avgFunctionLength: Double,
)
