package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * A pluggable provider of resources and prompts exposed over MCP.
 */
interface ContextSource {
    /** Identifier of this source. */
    val id: String

    /** Priority of this source relative to other sources. */
    val priority: Int

    /**
     * Static resources contributed by this source.
     * Default: none.
     */
    fun seedResources(): List<ContextResource> = emptyList()

    /** Static prompts contributed by this source. Default: none. */
    fun seedPrompts(): List<ContextPrompt> = emptyList()

    /**
     * Resources this source currently exposes. Defaults to [seedResources].
     */
    suspend fun listResources(): List<ContextResource> = seedResources()

    /** Prompts this source currently exposes. Defaults to [seedPrompts]. */
    suspend fun listPrompts(): List<ContextPrompt> = seedPrompts()

    /**
     * A stream that emits whenever this source's resources/prompts change.
     * Default: never emits (purely static source).
     */
    val changes: Flow<Unit> get() = emptyFlow()
}
