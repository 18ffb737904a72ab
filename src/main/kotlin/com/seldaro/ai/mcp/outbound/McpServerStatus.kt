package com.seldaro.ai.mcp.outbound

/**
 * Per-server health state.
 */
enum class McpServerStatus {
    /**
     * Ordinal and compareTo follow this declaration order: Connected, Degraded, Failed.
     */
    Connected,
    Degraded,
    Failed,
}
