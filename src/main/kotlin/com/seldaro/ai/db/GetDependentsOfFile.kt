/*
 * Carries one file's relative and full path, compared by value.
 */
package com.seldaro.ai.db

public data class GetDependentsOfFile(
  public val relativePath: String,
  public val fullPath: String,
)
