/*
 * Immutable row linking a symbol to a referencing file, line and optional context.
 */
package com.seldaro.ai.db

data class BrowseCrossReferences (
  val id: Long,
  val symbolId: Long,
  val referencingFileId: Long,
  val lineNumber: Long,
  val context: String?,
  val symbolName: String,
  val relativePath: String
)
