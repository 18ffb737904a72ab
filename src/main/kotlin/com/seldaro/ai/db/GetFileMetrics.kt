/*
 * Holds one file's line counts, complexity figures, function and class totals and average function
 * length, with its paths and language.
 */
package com.seldaro.ai.db

/**
 * Only language may be null; every count is a non-null Long.
 */
public data class GetFileMetrics(
  public val id: Long,
  public val fileId: Long,
  public val totalLines: Long,
  public val codeLines: Long,
  public val commentLines: Long,
  public val blankLines: Long,
  public val cyclomaticComplexity: Long,
  public val maxFunctionComplexity: Long,
  public val functionCount: Long,
  public val classCount: Long,
  public val avgFunctionLength: Double,
  public val relativePath: String,
  public val fullPath: String,
  public val language: String?,
)
