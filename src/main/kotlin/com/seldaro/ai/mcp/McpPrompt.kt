package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * MCP Prompt definition.
 * Prompts are reusable LLM interaction templates exposed by the server.
 */
@Serializable
data class McpPrompt(
    val name: String,
    val description: String,
    val arguments: List<PromptArgument> = emptyList(),
    val category: String = "general",
    val isUserDefined: Boolean = false
)
