package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

/**
 * [ToolRegistry] backed by a [ToolCatalog]. The advertised tool definitions, the
 * approval gate ([requiresApproval]) and dispatch ([execute]) are all resolved from
 * the catalog for the given [surface] and [platform].
 *
 * Snapshot cache + invalidation: the visibility-filtered tool table is recomputed only
 * when (a) the catalog's [ToolCatalog.version] changes, or (b) the model id changes.
 * Both are observed on the hot path.
 */
class CatalogToolRegistry(
    private val catalog: ToolCatalog,
    private val surface: ToolSurfaceId,
    private val platform: PlatformId,
    /**
     * Current model id, consulted lazily so model changes invalidate the snapshot.
     * Null means "unknown model". Keep this read cheap, it is called on every access.
     */
    private val modelIdSupplier: () -> String? = { null },
) : ToolRegistry {

    /**
     * Recomputed when the catalog version or model id changes. Holds:
     *  - definitions: model-facing list
     *  - reachable: tools visible to the surface/platform, name-keyed
     *  - descriptors: per reachable tool, so lookups never re-classify
     */
    private val snapshot = MutableStateFlow(build(catalog.version.value, modelIdSupplier()))

    // Advertised list only; tools filtered out for the current model can still be approved and
    // dispatched through the reachable table.
    override fun toolDefinitions(): List<ToolDefinition> = current().definitions

    // Looks up canonical names only, so an alias gets true here even though execute resolves it.
    override fun requiresApproval(toolName: String): Boolean {
        // A name that reaches nothing fails closed.
        return current().reachable[toolName]?.requiresApproval ?: true
    }

    // Keyed by canonical name; aliases and unreachable names return null.
    override fun descriptor(toolName: String): ToolDescriptor? = current().descriptors[toolName]

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // Read the snapshot once so both lookups below use the same table even if the catalog
        // changes mid-call.
        val snap = current()
        val tool = snap.reachable[name]
            // A call issued under one of a reachable tool's aliases resolves to that tool.
            ?: snap.reachable.values.firstOrNull { name in it.aliases }
            ?: return "Unknown tool: $name"
        // Enforce the per-call timeout so a stalled tool fails instead of wedging the
        // agent loop. Long.MAX_VALUE skips the timeout entirely.
        // A timeout returns an error string rather than throwing.
        return if (tool.timeoutMs == Long.MAX_VALUE) {
            tool.execute(arguments)
        } else {
            try {
                // Zero or negative timeoutMs times out at once. The message truncates to whole
                // seconds, e.g. 2500 ms reads "2 seconds".
                withTimeout(tool.timeoutMs) {
                    tool.execute(arguments)
                }
            } catch (e: TimeoutCancellationException) {
                "Error: tool '$name' timed out after ${tool.timeoutMs / 1000} seconds"
            }
        }
    }

    private fun current(): Snapshot {
        val existing = snapshot.value
        val v = catalog.version.value
        val m = modelIdSupplier()
        // Both keys must match; a model switch with an unchanged catalog version still rebuilds.
        // Concurrent callers may each rebuild, the last write is kept, and each returns the
        // snapshot it built.
        if (existing.version == v && existing.modelId == m) return existing
        val rebuilt = build(v, m)
        snapshot.value = rebuilt
        return rebuilt
    }

    private fun build(version: Long, modelId: String?): Snapshot {
        val reachable = catalog.visibleTo(surface, platform)
        // Model-filtered, unlike reachable above, so definitions can be a subset of what execute
        // accepts.
        val definitions = catalog.visibleToModel(surface, platform, modelId)
            .map { it.toToolDefinition() }
        return Snapshot(
            version = version,
            modelId = modelId,
            definitions = definitions,
            reachable = reachable.associateBy { it.name },
            descriptors = reachable.associate { tool ->
                tool.name to ToolClassifier.classify(
                    name = tool.name,
                    description = tool.description,
                    inputSchema = tool.inputSchema,
                    provider = tool.provider,
                    builtinCapabilities = BuiltinToolCapabilities.of(tool.name),
                )
            },
        )
    }

    // Immutable and replaced whole, so readers never see a half-built table.
    private class Snapshot(
        val version: Long,
        val modelId: String?,
        val definitions: List<ToolDefinition>,
        val reachable: Map<String, CanonicalTool>,
        val descriptors: Map<String, ToolDescriptor>,
    )
}
