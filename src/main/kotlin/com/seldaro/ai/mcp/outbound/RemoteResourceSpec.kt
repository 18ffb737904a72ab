package com.seldaro.ai.mcp.outbound

/** One resource exposed by a remote MCP server. */
data class RemoteResourceSpec(
    val uri: String,
    val name: String,
    val description: String,
    val mimeType: String,
)
