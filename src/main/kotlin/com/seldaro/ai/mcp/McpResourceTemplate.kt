package com.seldaro.ai.mcp

/** A parameterised resource address (RFC 6570 [uriTemplate]) advertised by the MCP server. */
data class McpResourceTemplate(
    val uriTemplate: String,
    val name: String,
    val description: String? = null,
    val mimeType: String? = "text/plain",
)
