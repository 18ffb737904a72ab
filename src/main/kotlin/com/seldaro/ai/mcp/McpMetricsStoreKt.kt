/*
 * Private constants: a log tag, a 365-day retention period, and milliseconds per day.
 */
package com.seldaro.ai.mcp

private const val TAG = "McpMetricsStore"

private const val TOOL_CALL_RETENTION_DAYS = 365L

/**
 * 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val MILLIS_PER_DAY = 86_400_000L
