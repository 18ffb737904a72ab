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
