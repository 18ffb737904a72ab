package com.seldaro.ai.mcp

/**
 * Lifetime aggregate view of persisted MCP tool-call history.
 */
data class McpLifetimeSnapshot(
    val totalCalls: Long = 0L,
    val totalSuccesses: Long = 0L,
    val totalFailures: Long = 0L,
    val successRate: Double = 0.0,
    val avgLatencyMs: Long = 0L,
    val toolMetrics: Map<String, ToolMetricsSummary> = emptyMap(),
    val since: Long = 0L,
    /**
     * `true` if the per-tool summaries include latency percentiles.
     */
    val hasLatencyDistribution: Boolean = false,
)
