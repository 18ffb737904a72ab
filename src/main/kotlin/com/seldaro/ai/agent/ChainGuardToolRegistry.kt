package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Chain-guard [ToolRegistry] decorator for a sub-agent's private registry.
 *
 * - **No recursion** — the chain tools ([SubAgentRunner.CHAIN_TOOL_NAMES]) are hidden
 *   from the model AND denied at execution, so a sub-agent can't spawn further
 *   sub-agents.
 * - Everything else delegates to [delegate].
 */
class ChainGuardToolRegistry(
    internal val delegate: ToolRegistry,
    /**
     * Optional sink for the "sub-agent attempted a denied chain tool" deny event.
     */
    private val audit: ToolAuditSink? = null,
    private val principal: Principal? = null,
) : ToolRegistry {

    /**
     * Hiding alone is not enough, because the model may still emit a chain tool name; execute
     * denies it too.
     */
    override fun toolDefinitions(): List<ToolDefinition> =
        delegate.toolDefinitions().filterNot { it.name in SubAgentRunner.CHAIN_TOOL_NAMES }

    /**
     * Passes through unfiltered, so chain tools still report the delegate's approval and
     * descriptor values.
     */
    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    /**
     * When the delegate has no descriptor, the audit falls back to "unknown" and DiscoveredRemote.
     * Without a principal, the surface is TASK.
     */
    override suspend fun execute(name: String, arguments: JsonObject): String {
        if (name !in SubAgentRunner.CHAIN_TOOL_NAMES) {
            return delegate.execute(name, arguments)
        }
        // Record the denial before answering.
        audit?.record(
            ToolAuditEvent(
                eventName = "agent_tool_denied_chain_guard",
                toolName = name,
                providerId = delegate.descriptor(name)?.provider?.providerId ?: "unknown",
                providerTier = delegate.descriptor(name)?.provider?.tier
                    ?: ToolTrustTier.DiscoveredRemote,
                surface = principal?.surface ?: ToolSurfaceId.TASK,
                capabilities = setOf(Capability.AGENT_SPAWN),
                decision = "denied",
                argDigest = argDigest(arguments),
                principalTokenId = principal?.tokenId,
                appId = principal?.appId,
                businessId = principal?.businessId,
                traceId = principal?.traceId,
                outcome = "chain_guard",
            ),
        )
        // Returned as tool output rather than thrown, so the model sees the refusal and the loop
        // continues.
        return "Error: sub-agents may not invoke the '$name' tool (no recursion)."
    }
}
