package com.seldaro.ai.mcp.outbound

/**
 * Resolves a [McpSecretRef] to the actual secret value.
 */
interface McpSecretResolver {
    /** Returns the resolved secret value, or null if not available. */
    suspend fun resolve(ref: McpSecretRef): String?
}
