/*
 * Filters a wrapped tool registry through the scoped context's descriptors, so listing and
 * execution share one permitted check. A name without a descriptor always passes; a described tool
 * must meet the policy's minimum provider tier and stay within the capability ceiling. Approval
 * queries go straight to the delegate.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * A [ToolRegistry] decorator that enforces a scoped [ExecutionContext]'s
 * capability ceiling at model-visible exposure **and** at execution.
 *
 * Wraps whatever registry a surface already built. Tools already permitted
 * pass straight through; only disallowed tools are hidden from the model and
 * refused at execution.
 */
class CapabilityCeilingToolRegistry(
    internal val delegate: ToolRegistry,
    private val ctx: ExecutionContext,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> {
        // Without descriptors there is nothing to enforce; otherwise hide tools
        // whose descriptor falls outside the ceiling (no descriptor → permitted).
        val descriptors = ctx.services.descriptors
        // An empty descriptor map would permit every name anyway, so the delegate's list is
        // returned unfiltered.
        if (descriptors.isEmpty()) return delegate.toolDefinitions()
        return delegate.toolDefinitions()
            .filter { permitted(it.name) }
    }

    override fun requiresApproval(toolName: String): Boolean =
        delegate.requiresApproval(toolName)

    /**
     * A context descriptor takes precedence over the delegate's for the same name.
     */
    override fun descriptor(toolName: String): ToolDescriptor? =
        ctx.services.descriptors[toolName] ?: delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // Refuse a described tool outside the ceiling; a name without a
        // descriptor is left to the delegate.
        if (ctx.services.descriptors.isNotEmpty() && !permitted(name)) {
            // The refusal is returned as a string result, not thrown, so callers receive it like
            // tool output.
            return "Error: '$name' is not permitted on this surface (capability outside the ${ctx.surfaceId} ceiling)."
        }
        return delegate.execute(name, arguments)
    }

    private fun permitted(toolName: String): Boolean {
        val d = ctx.services.descriptors[toolName] ?: return true // default-permit
        // Tier is checked first; a rank below the policy minimum rejects regardless of
        // capabilities.
        if (d.provider.tier.rank < ctx.policy.minProviderTier.rank) return false
        return ctx.policy.capabilityCeiling.containsAll(d.capabilities)
    }
}
