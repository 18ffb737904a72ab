/*
 * Carries one file as a relative and full path pair.
 */
package com.seldaro.ai.db

public data class GetDependenciesForFile(
  public val relativePath: String,
  public val fullPath: String,
)
