/*
 * Adapts McpMetricsStore to AppDataRepository by passing calls straight through and copying
 * repository rows, field by field, into the store's totals and per-tool records.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.db.AppDataRepository

/** [McpMetricsStore] over the `mcp_tool_calls` table of [AppDataRepository]. */
class RepositoryMcpMetricsStore(private val repository: AppDataRepository) : McpMetricsStore {
    override suspend fun record(toolName: String, atEpochMs: Long, durationMs: Long, success: Boolean, tokenEstimate: Long) =
        repository.insertToolCall(createdAt = atEpochMs, toolName = toolName, durationMs = durationMs, success = success, tokenEstimate = tokenEstimate)

    /**
     * Always returns totals and never null, even though the declared type allows null.
     */
    override suspend fun stats(sinceEpochMs: Long): PersistedToolTotals? =
        repository.toolCallStatsSince(sinceEpochMs).let {
            PersistedToolTotals(it.totalCalls, it.successCalls, it.totalDurationMs, it.totalTokenEstimate, it.firstCallAt)
        }

    override suspend fun perTool(sinceEpochMs: Long): List<PersistedToolMetric> =
        repository.toolCallsByToolSince(sinceEpochMs).map {
            // The arguments are positional, so their order must match PersistedToolMetric's
            // constructor.
            PersistedToolMetric(it.toolName, it.calls, it.successes, it.totalDurationMs, it.maxDurationMs, it.minDurationMs, it.totalTokenEstimate)
        }

    override suspend fun clear() = repository.clearToolCalls()
}
