/*
 * Holds one file's line, complexity, function and class figures, keyed by filePath and
 * relativePath; language may be null.
 */
package com.seldaro.ai.model

data class FileMetricsResult(
    val filePath: String,
    val relativePath: String,
    val language: String?,
    val totalLines: Int,
    val codeLines: Int,
    val commentLines: Int,
    val blankLines: Int,
    val cyclomaticComplexity: Int,
    val maxFunctionComplexity: Int,
    val functionCount: Int,
    val classCount: Int,
    val avgFunctionLength: Double
)
