/*
 * Carries one file's line counts, complexity figures and function and class totals, together with
 * its paths and a language that may be null.
 */
package com.seldaro.ai.db

data class GetAllFileMetricsForDirectory(
    val id: Long,
    val fileId: Long,
    val totalLines: Long,
    val codeLines: Long,
    val commentLines: Long,
    val blankLines: Long,
    val cyclomaticComplexity: Long,
    val maxFunctionComplexity: Long,
    val functionCount: Long,
    val classCount: Long,
    val avgFunctionLength: Double,
    val relativePath: String,
    val fullPath: String,
    val language: String?
)
