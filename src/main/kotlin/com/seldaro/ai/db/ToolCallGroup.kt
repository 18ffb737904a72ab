/*
 * Per-tool aggregates: call and success counts, summed, longest and shortest durations, token
 * totals.
 */
package com.seldaro.ai.db

public data class ToolCallGroup(
  public val toolName: String,
  public val calls: Long,
  public val successes: Long,
  public val totalDurationMs: Long,
  public val maxDurationMs: Long,
  public val minDurationMs: Long,
  public val totalTokenEstimate: Long,
)
