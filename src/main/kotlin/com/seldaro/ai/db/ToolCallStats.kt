/*
 * Overall tool-call totals: calls, successes, summed duration and tokens, first call time.
 */
package com.seldaro.ai.db

public data class ToolCallStats(
  public val totalCalls: Long,
  public val successCalls: Long,
  public val totalDurationMs: Long,
  public val totalTokenEstimate: Long,
  public val firstCallAt: Long,
)
