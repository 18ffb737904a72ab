package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * Aggregated metrics for a single tool.
 */
@Serializable
data class ToolMetricsSummary(
    val toolName: String,
    val callCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val avgLatencyMs: Long = 0L,
    val p95LatencyMs: Long = 0L,
    val maxLatencyMs: Long = 0L,
    val minLatencyMs: Long = 0L,
    val totalTokenEstimate: Long = 0L,
    val errorRate: Double = 0.0,
)
