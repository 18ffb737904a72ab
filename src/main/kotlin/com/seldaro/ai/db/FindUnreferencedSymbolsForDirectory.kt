/*
 * Has the same fields as FindUnreferencedSymbols but is a separate data class, so instances of the
 * two never compare equal.
 */
package com.seldaro.ai.db

public data class FindUnreferencedSymbolsForDirectory(
  public val id: Long,
  public val name: String,
  public val kind: String,
  public val lineNumber: Long?,
  public val signature: String?,
  public val relativePath: String,
  public val fullPath: String,
)
