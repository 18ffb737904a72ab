package com.seldaro.ai.mcp

/** Persisted per-tool totals, including the token estimate. */
data class PersistedToolMetric(
    val toolName: String,
    val calls: Long,
    val successes: Long,
    val totalDurationMs: Long,
    val maxDurationMs: Long,
    val minDurationMs: Long,
    val totalTokenEstimate: Long,
)
