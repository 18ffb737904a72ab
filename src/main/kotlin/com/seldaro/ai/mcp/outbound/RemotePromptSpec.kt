package com.seldaro.ai.mcp.outbound

/** One prompt exposed by a remote MCP server. */
data class RemotePromptSpec(
    val wireName: String,
    val description: String,
    val arguments: List<RemotePromptArgument> = emptyList(),
)
