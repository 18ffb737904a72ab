/*
 * Holds resources and a version as state flows, with URI lookup and suspending refresh.
 */
package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.StateFlow

interface McpResourceCatalog {
    val resources: StateFlow<List<ContextResource>>
    val version: StateFlow<Long>
    fun find(uri: String): ContextResource?

    suspend fun refresh(reason: String)

    /**
     * Reads the current snapshot and drops deprecated entries.
     */
    fun advertised(): List<ContextResource> = resources.value.filterNot { it.deprecated }
}
