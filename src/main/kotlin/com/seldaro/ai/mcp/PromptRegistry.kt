package com.seldaro.ai.mcp

/**
 * Prompt registry contract for list + resolve operations.
 */
interface PromptRegistry {
    fun listPrompts(): List<McpPrompt>
    /**
     * Arguments may be null, and a null result must be handled by callers.
     */
    suspend fun getPrompt(name: String, arguments: Map<String, String>?): PromptResult?
    fun searchPrompts(query: String): List<McpPrompt>
}
