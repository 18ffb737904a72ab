package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonObject

/** Wraps a [ToolRegistry], forwarding tool definitions, approval checks and execution to [delegate]. */
class PackPolicyToolRegistry(
    internal val delegate: ToolRegistry,
) : ToolRegistry {

    override fun toolDefinitions() = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String) = delegate.requiresApproval(toolName)
    override fun descriptor(toolName: String) = delegate.descriptor(toolName)

    /**
     * Arguments and the result pass through unchanged, and exceptions from delegate propagate to
     * the caller.
     */
    override suspend fun execute(name: String, arguments: JsonObject): String {
        return delegate.execute(name, arguments)
    }
}
