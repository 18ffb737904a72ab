package com.seldaro.ai.mcp

/**
 * Per-client tool-list / dispatch policy.
 */
interface McpClientToolPolicy {
    /** Pass a tool by [toolName] through the policy gate. */
    fun allows(toolName: String): Boolean

    /** Every tool passes. */
    object Unrestricted : McpClientToolPolicy {
        /**
         * Ignores toolName, so empty or unknown names also pass.
         */
        override fun allows(toolName: String): Boolean = true
    }
}

/**
 * The tool policy for a connecting client. No client id is configured for a restricted profile
 * in this program, so every client gets [McpClientToolPolicy.Unrestricted]; a
 * [ReadOnlyMcpClientPolicy] handed to [SeldaroMcpServer.build] restricts a connection.
 */
fun mcpClientToolPolicyFor(clientId: String?): McpClientToolPolicy = McpClientToolPolicy.Unrestricted
