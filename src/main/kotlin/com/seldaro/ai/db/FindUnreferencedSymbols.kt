/*
 * Immutable value holding one symbol, its optional line number and signature, and its file's
 * relative and full paths.
 */
package com.seldaro.ai.db

public data class FindUnreferencedSymbols(
  public val id: Long,
  public val name: String,
  public val kind: String,
  public val lineNumber: Long?,
  public val signature: String?,
  public val relativePath: String,
  public val fullPath: String,
)
