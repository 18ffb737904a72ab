/*
 * One reference hit: line number, nullable context text and both file paths.
 */
package com.seldaro.ai.db

data class FindReferencesForSymbolId (
  val lineNumber: Long,
  val context: String?,
  val relativePath: String,
  val fullPath: String
)
