/*
 * Immutable row pairing a tool name with Long totals for calls, successes, durations and token
 * estimates.
 */
package com.seldaro.ai.db

public data class ToolCallsByToolSince(
    public val toolName: String,
    public val calls: Long,
    public val successes: Long,
    public val totalDurationMs: Long,
    public val maxDurationMs: Long,
    public val minDurationMs: Long,
    public val totalTokenEstimate: Long,
)
