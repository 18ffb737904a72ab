package com.seldaro.ai.mcp.outbound

/** The MCP transports the outbound client supports. */
enum class McpTransportKind {
    /**
     * Renaming a constant changes its name() and what valueOf accepts.
     */
    STDIO,

    SSE,

    STREAMABLE_HTTP,
}
