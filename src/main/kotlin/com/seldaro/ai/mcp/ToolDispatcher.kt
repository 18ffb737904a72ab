package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonObject

/**
 * Abstract interface for tool dispatching.
 */
interface ToolDispatcher {
    /**
     * Returns the list of currently available tools.
     */
    fun listTools(): List<McpTool>

    /**
     * Reactive flow of tool list changes. Override to emit whenever
     * the available tool set changes.
     * Default implementation emits the static list once.
     */
    val toolsFlow: Flow<List<McpTool>> get() = flowOf(listTools())

    /**
     * Invokes a tool by name with the given arguments.
     */
    suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult
}
