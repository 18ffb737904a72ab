package com.seldaro.ai.db

/**
 * A named symbol in an indexed code file, such as a method, class or function.
 */
public data class Symbols(
  public val id: Long,
  /** The file this symbol was defined in */
  public val fileId: Long,
  /** The symbol name */
  public val name: String,
  /** Symbol type */
  public val kind: String,
  /** Line where this symbol is defined */
  public val lineNumber: Long?,
  /** Full signature if known */
  public val signature: String?,
  /** Last line of the symbol's body */
  public val endLine: Long?,
  /** The enclosing symbol, for nested symbols */
  public val parentSymbolId: Long?,
)
