package com.seldaro.ai.mcp

/**
 * Convenience allowlist policy for read-only style clients.
 */
data class ReadOnlyMcpClientPolicy(
    val clientId: String,
    val allowed: Set<String>,
    val hardDenied: Set<String> = emptySet()
) : McpClientToolPolicy {
    /**
     * Only names in allowed pass, so any tool not listed is refused.
     */
    override fun allows(toolName: String): Boolean = allowed.contains(toolName) && !hardDenied.contains(toolName)
}
