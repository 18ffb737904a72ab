package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Wraps a [ToolRegistry], propagating [principal] via [withPrincipal] around
 * each [execute] call, so tools read their caller from
 * [com.seldaro.ai.agent.currentPrincipal] for the duration of every invocation.
 *
 * Kill switch: when [agentExecutionEnabled] returns `false`, every call returns
 * a fixed kill-switch message without executing the delegate.
 *
 * @param delegate Inner registry.
 * @param principal Caller identity for the lifetime of this wrapper.
 * @param agentExecutionEnabled Supplier consulted on every [execute] call.
 *   Defaults to `{ true }`.
 * @param audit Optional [ToolAuditSink]; when non-null a row with
 *   `outcome="denied"` is recorded whenever the kill switch short-circuits dispatch.
 */
class PrincipalToolRegistry(
    internal val delegate: ToolRegistry,
    val principal: Principal,
    private val agentExecutionEnabled: () -> Boolean = { true },
    private val audit: ToolAuditSink? = null,
) : ToolRegistry {

    // Metadata calls pass straight through, with no principal in scope and no kill-switch check.
    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // The supplier is read on each call, so a flipped switch applies without rebuilding this
        // wrapper.
        if (!agentExecutionEnabled()) {
            // An unknown tool name yields a null descriptor. The row then falls back to "unknown",
            // DiscoveredRemote and OPAQUE.
            audit?.record(
                ToolAuditEvent(
                    eventName = "agent_tool_denied_kill_switch",
                    principalTokenId = principal.tokenId,
                    appId = principal.appId,
                    businessId = principal.businessId,
                    toolName = name,
                    providerId = delegate.descriptor(name)?.provider?.providerId ?: "unknown",
                    providerTier = delegate.descriptor(name)?.provider?.tier
                        ?: ToolTrustTier.DiscoveredRemote,
                    surface = principal.surface,
                    capabilities = delegate.descriptor(name)?.capabilities ?: setOf(Capability.OPAQUE),
                    decision = "denied",
                    argDigest = argDigest(arguments),
                    outcome = "denied:kill_switch",
                    traceId = principal.traceId,
                ),
            )
            // Returned as ordinary tool output, not thrown, so the caller receives it like any
            // other result.
            return KILL_SWITCH_MESSAGE
        }
        // The principal is in scope only for this delegate call.
        return withPrincipal(principal) { delegate.execute(name, arguments) }
    }

    companion object {
        /** Fixed reply returned when agent tool execution is disabled. */
        const val KILL_SWITCH_MESSAGE: String =
            "Error: agent tool execution is currently disabled for this application."
    }
}
