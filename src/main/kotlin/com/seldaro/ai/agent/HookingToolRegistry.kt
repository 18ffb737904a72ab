package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Wraps a [ToolRegistry] to fire PreToolUse / PostToolUse hooks around every execution.
 *
 * If no [HookRegistry] is provided, all calls are delegated unchanged with zero overhead.
 */
class HookingToolRegistry(
    internal val delegate: ToolRegistry,
    private val hookRegistry: HookRegistry?,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)
    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // With no hook registry, arguments are never converted and the delegate is called
        // directly.
        val reg = hookRegistry ?: return delegate.execute(name, arguments)

        // Non-primitive and null values are passed to hooks as empty strings
        val argMap = arguments.mapValues { (_, v) ->
            (v as? JsonPrimitive)?.contentOrNull ?: ""
        }

        val preOutcome = reg.fire(
            HookEvent.PreToolUse,
            HookPayload(HookEvent.PreToolUse, name, argMap),
        )
        // Blocked calls return an error string; the tool never runs and PostToolUse never fires.
        if (preOutcome is HookOutcome.Blocked) {
            return "Error: Blocked by PreToolUse hook: ${preOutcome.reason}"
        }

        val result = delegate.execute(name, arguments)

        // Hooks get at most 4000 characters of output; the outcome is ignored and the full result
        // is returned.
        reg.fire(
            HookEvent.PostToolUse,
            HookPayload(HookEvent.PostToolUse, name, argMap, result.take(4000)),
        )

        return result
    }
}
