/*
 * Immutable row pairing a caller symbol with a callee name, its optional symbol id, line and path.
 */
package com.seldaro.ai.db

data class BrowseCallEdges (
  val id: Long,
  val callerSymbolId: Long,
  val calleeName: String,
  val calleeSymbolId: Long?,
  val lineNumber: Long,
  val callerName: String,
  val relativePath: String
)
