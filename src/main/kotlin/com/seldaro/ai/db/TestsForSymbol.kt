package com.seldaro.ai.db

/**
 * Paths of a test file.
 */
public data class TestsForSymbol(
  public val fullPath: String,
  public val relativePath: String,
)
