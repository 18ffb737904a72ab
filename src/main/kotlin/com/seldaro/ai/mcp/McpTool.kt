package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolClassification
import kotlinx.serialization.json.JsonObject

/** A tool offered by an MCP server. */
data class McpTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val classification: ToolClassification = ToolClassification.ReadOnly,
)
