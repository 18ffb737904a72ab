/*
 * Turns the currently enabled pack manifests into agent tools on each seed call: both lambdas are
 * re-read every time, so enabling a pack or supplying an executor takes effect on the next seed.
 * Each pack's tools are materialized against the same executor and wrapped with one shared
 * provider identity.
 */
package com.seldaro.ai.packs

import com.seldaro.ai.agent.CanonicalTool
import com.seldaro.ai.agent.ToolSource

/**
 * A [ToolSource] that exposes the enabled packs' tools as [CanonicalTool]s via
 * [materialize], tagged surfaces=[PACK_SURFACES] and platforms=[PLATFORMS_ALL].
 * Yields no tools while [executor] returns null.
 */
class PackToolSource(
    private val enabledPacks: () -> List<DomainPackManifest>,
    private val executor: () -> PackToolExecutor?,
    override val priority: Int = 50,
) : ToolSource {
    override val id = "packs"

    override fun seed(): List<CanonicalTool> {
        // Resolved once per seed; a null executor hides every pack's tools, even enabled ones.
        val exec = executor() ?: return emptyList()
        return enabledPacks().flatMap { pack ->
            val provider = packProviderIdentity(pack)
            // The provider is computed once per pack and reused for each of its tools.
            pack.materialize(exec).map { t ->
                CanonicalTool(
                    name = t.name,
                    description = t.spec.description,
                    inputSchema = t.toToolDefinition().inputSchema,
                    classification = packToolClassification(t.spec.readOnly, t.spec.method),
                    timeoutMs = t.timeoutMs,
                    requiresApproval = t.requiresApproval,
                    surfaces = PACK_SURFACES,
                    platforms = PLATFORMS_ALL,
                    provider = provider,
                    execute = { args -> t.execute(args) },
                )
            }
        }
    }
}
