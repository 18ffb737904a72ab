package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Implementations that don't override descriptor report every tool name as unknown (null).
 */
interface ToolRegistry {
    fun toolDefinitions(): List<ToolDefinition>
    fun requiresApproval(toolName: String): Boolean
    /** The descriptor for a dispatchable tool, or null if unknown. */
    fun descriptor(toolName: String): ToolDescriptor? = null
    suspend fun execute(name: String, arguments: JsonObject): String
}
