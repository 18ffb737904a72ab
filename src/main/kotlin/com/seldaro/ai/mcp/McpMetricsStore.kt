/*
 * Suspending contract for storing each tool call's outcome, reading totals or per-tool metrics
 * since an epoch time, and clearing everything.
 */
package com.seldaro.ai.mcp

interface McpMetricsStore {
    suspend fun record(
        toolName: String,
        atEpochMs: Long,
        durationMs: Long,
        success: Boolean,
        tokenEstimate: Long
    )
    suspend fun stats(sinceEpochMs: Long): PersistedToolTotals?
    suspend fun perTool(sinceEpochMs: Long): List<PersistedToolMetric>
    suspend fun clear()
}
