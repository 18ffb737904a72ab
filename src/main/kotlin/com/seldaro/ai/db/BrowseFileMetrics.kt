/*
 * Immutable row of per-file line counts, complexity, function and class counts, with path and
 * optional language.
 */
package com.seldaro.ai.db

data class BrowseFileMetrics (
  val id: Long,
  val fileId: Long,
  val totalLines: Long,
  val codeLines: Long,
  val commentLines: Long,
  val blankLines: Long,
  val cyclomaticComplexity: Long,
  val functionCount: Long,
  val classCount: Long,
  val relativePath: String,
  val language: String?
)
