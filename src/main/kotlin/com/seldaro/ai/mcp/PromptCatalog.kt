/*
 * Observable prompt list and version, with lookup by name and suspending refresh.
 */
package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.StateFlow

interface PromptCatalog {
    val prompts: StateFlow<List<ContextPrompt>>
    val version: StateFlow<Long>

    fun findPrompt(name: String): ContextPrompt?

    suspend fun refresh(reason: String)
}
