/*
 * Declares a registry of agent definitions: an observable list, lookup by id, registration, and
 * suspending loads of user agents from a directory.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.StateFlow

interface AgentRegistry {
    val agents: StateFlow<List<AgentDefinition>>

    fun list(): List<AgentDefinition>

    /**
     * Yields null when no registered definition matches the id.
     */
    fun get(id: String): AgentDefinition?

    fun register(definition: AgentDefinition)

    suspend fun loadUserAgents(agentsDir: String, fileSystem: FileSystem)

    suspend fun reload()
}
