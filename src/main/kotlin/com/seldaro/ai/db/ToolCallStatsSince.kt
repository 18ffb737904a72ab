/*
 * Same totals as ToolCallStats, but every field except totalCalls may be null.
 */
package com.seldaro.ai.db

public data class ToolCallStatsSince(
  public val totalCalls: Long,
  public val successCalls: Long?,
  public val totalDurationMs: Long?,
  public val totalTokenEstimate: Long?,
  public val firstCallAt: Long?,
)
