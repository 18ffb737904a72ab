/*
 * Wraps another ToolRegistry and narrows it to one agent's tool scope. Tool listings drop tools
 * the scope disallows. Execution refuses those tools, and also refuses write tools whose path
 * arguments fall outside the scope's globs; only calls that pass both checks reach the delegate.
 * Refusals are returned as "Error: ..." strings rather than thrown, and each one is recorded as a
 * denial event when an audit sink is set. Approval and descriptor lookups pass through to the
 * delegate unchanged.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Enforces an agent definition's [AgentDefinition.toolScope] at the registry layer: tools outside
 * the scope are hidden and blocked, and writes are limited to the scope's path globs.
 */
class ScopedToolRegistry(
    internal val delegate: ToolRegistry,
    private val agent: AgentDefinition,
    /** When set, every blocked call is recorded as a denial event. */
    private val audit: ToolAuditSink? = null,
    private val principal: Principal? = null,
) : ToolRegistry {

    private val scope: ToolScope = agent.toolScope

    override fun toolDefinitions(): List<ToolDefinition> =
        delegate.toolDefinitions().filter { scope.allowsTool(it.name) }

    override fun requiresApproval(toolName: String): Boolean =
        delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        if (!scope.allowsTool(name)) {
            // The reason names allowExec=false only when exec is disabled and the tool is an exec
            // tool. Otherwise it lists the allowed tools, or "(all)" when allowedTools is null.
            val allowList = if (!scope.allowExec && name in ToolScope.EXEC_TOOL_NAMES) {
                "allowExec=false"
            } else {
                "allowed tools: ${scope.allowedTools?.joinToString(", ") ?: "(all)"}"
            }
            recordDenial(name, arguments, "out_of_scope", allowList)
            return "Error: tool '$name' is out of scope for agent '${agent.displayName}' (${agent.id}@${agent.version}) — $allowList"
        }

        val pathArgsToCheck = ToolScope.WRITE_TOOL_PATH_ARGS[name]
        // Path checks run only for tools listed in WRITE_TOOL_PATH_ARGS, and only when the scope
        // defines globs. With null globs this check is skipped.
        if (pathArgsToCheck != null && scope.writePathGlobs != null) {
            for (key in pathArgsToCheck) {
                // A key that yields no string is skipped, so only supplied paths are checked.
                val path = arguments.stringOrNull(key) ?: continue
                // The first disallowed path stops the call, and later keys are not examined.
                if (!scope.allowsWritePath(path)) {
                    recordDenial(name, arguments, "write_path_denied", "outside writePathGlobs")
                    return "Error: agent '${agent.displayName}' (${agent.id}) may not write to '$path' — " +
                        "its scope only allows paths matching ${scope.writePathGlobs?.joinToString(", ")}"
                }
            }
        }
        return delegate.execute(name, arguments)
    }

    private suspend fun recordDenial(name: String, arguments: JsonObject, outcome: String, reason: String) {
        val sink = audit ?: return
        // Unknown descriptors fall back to provider "unknown", tier DiscoveredRemote and
        // capability OPAQUE. The outcome joins code and reason, for example
        // "write_path_denied:outside writePathGlobs".
        sink.record(
            ToolAuditEvent(
                eventName = "agent_tool_denied_scope",
                toolName = name,
                providerId = delegate.descriptor(name)?.provider?.providerId ?: "unknown",
                providerTier = delegate.descriptor(name)?.provider?.tier ?: ToolTrustTier.DiscoveredRemote,
                surface = principal?.surface ?: ToolSurfaceId.IN_APP,
                capabilities = delegate.descriptor(name)?.capabilities
                    ?: setOf(Capability.OPAQUE),
                decision = "denied", argDigest = argDigest(arguments),
                principalTokenId = principal?.tokenId, appId = principal?.appId, businessId = principal?.businessId,
                traceId = principal?.traceId, outcome = "$outcome:$reason",
            ),
        )
    }
}
