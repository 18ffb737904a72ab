package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.DeclaredToolAnnotations
import kotlinx.serialization.json.JsonObject

/** One tool advertised by a remote MCP server. */
data class RemoteToolSpec(
    val wireName: String,
    val description: String,
    val inputSchema: JsonObject,
    val annotations: DeclaredToolAnnotations = DeclaredToolAnnotations(),
)
