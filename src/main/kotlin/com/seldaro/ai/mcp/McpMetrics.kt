package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.StateFlow

/**
 * MCP metrics collector interface for observability.
 *
 * Tracks tool calls, latency, and resource usage.
 */

// Retention caps for the in-memory recent-calls buffer.
private const val MAX_RECENT_CALLS = 200
/**
 * Results longer than this many characters are not used in full for the token estimate, per
 * recordToolCall.
 */
private const val MAX_RESULT_CHARS_FOR_TOKEN_ESTIMATE = 1_000_000

/**
 * Implementations must supply every member except lifetimeSnapshot. Its default returns null, so
 * callers must handle a missing lifetime view.
 */
interface McpMetrics {
    /**
     * Record a tool call with metrics.
     *
     * @param toolName The MCP tool name
     * @param durationMs How long the call took
     * @param success Whether the call succeeded
     * @param error Error message if failed
     * @param result Serialized result payload (if any) — used to estimate
     *   token consumption. Capped at
     *   [MAX_RESULT_CHARS_FOR_TOKEN_ESTIMATE] characters to avoid runaway memory.
     */
    fun recordToolCall(
        toolName: String,
        durationMs: Long,
        success: Boolean,
        error: String? = null,
        result: String? = null,
    )

    /**
     * Current session metrics snapshot.
     */
    val metricsFlow: StateFlow<McpMetricsSnapshot>

    /**
     * Most recent tool calls (capped at [MAX_RECENT_CALLS]).
     */
    val recentCallsFlow: StateFlow<List<ToolCallRecord>>

    /**
     * Get current metrics as JSON.
     */
    fun snapshotJson(): String

    /**
     * Get current metrics snapshot.
     */
    fun snapshot(): McpMetricsSnapshot

    /**
     * Lifetime aggregates from persisted history. Returns null by default.
     */
    suspend fun lifetimeSnapshot(): McpLifetimeSnapshot? = null

    /**
     * Reset session metrics.
     */
    fun reset()
}
