package com.seldaro.ai.mcp.outbound

/** Result of proxying a tool call through MCP. */
data class RemoteCallResult(
    val text: String,
    val isError: Boolean,
)
