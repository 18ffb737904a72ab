/*
 * Has the same fields as FindReferencesForSymbolName, but is declared as its own separate type.
 */
package com.seldaro.ai.db

data class FindReferencesForSymbolNameInDirectory (
  val lineNumber: Long,
  val context: String?,
  val relativePath: String,
  val fullPath: String,
  val symbolName: String,
  val symbolKind: String
)
