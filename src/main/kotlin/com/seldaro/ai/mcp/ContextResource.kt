package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolProviderIdentity

/**
 * A readable resource exposed by the MCP server.
 */
data class ContextResource(
    val uri: String,
    val name: String,
    val description: String,
    val mimeType: String = "text/plain",
    /**
     * Identity of the provider this resource belongs to.
     */
    val provider: ToolProviderIdentity,
    /** Alternate URIs this resource also answers to. */
    val aliases: Set<String> = emptySet(),
    /** Whether [uri] is deprecated. */
    val deprecated: Boolean = false,
    val read: suspend () -> ResourceContent?,
) {
    /**
     * Matches exactly, by plain string equality, against the primary uri or any alias.
     */
    fun answersTo(query: String): Boolean = uri == query || query in aliases
    /**
     * The MCP form carries only uri, name, description and mimeType; provider, aliases, deprecated
     * and read are dropped.
     */
    fun toMcpResource(): McpResource = McpResource(uri, name, description, mimeType)
}
