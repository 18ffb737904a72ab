/*
 * Holds one child row: its id, name and kind, a nullable line and signature, both paths and a
 * relation kind.
 */
package com.seldaro.ai.db

public data class GetChildrenOfType(
  public val childId: Long,
  public val childName: String,
  public val childKind: String,
  public val lineNumber: Long?,
  public val signature: String?,
  public val relativePath: String,
  public val fullPath: String,
  public val relationKind: String,
)
