/*
 * One reference hit with line, nullable context and paths, plus the referenced symbol's name and
 * kind.
 */
package com.seldaro.ai.db

data class FindReferencesForSymbolName (
  val lineNumber: Long,
  val context: String?,
  val relativePath: String,
  val fullPath: String,
  val symbolName: String,
  val symbolKind: String
)
