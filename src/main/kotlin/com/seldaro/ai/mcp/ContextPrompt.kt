package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolProviderIdentity

/**
 * A server-exposed prompt. [render] returns the actual template once arguments
 * are supplied.
 */
data class ContextPrompt(
    val name: String,
    val description: String,
    val arguments: List<PromptArgument> = emptyList(),
    val category: String = "general",
    val provider: ToolProviderIdentity,
    val render: suspend (arguments: Map<String, String>) -> PromptResult?
) {
    /** Metadata-only projection of this prompt. */
    fun toMcpPrompt(): McpPrompt = McpPrompt(
        name = name,
        description = description,
        arguments = arguments,
        category = category,
        false
    )
}
