package com.seldaro.ai.packs

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * A pack tool bound to its manifest and executor: exposes the [ToolDefinition] built
 * from the spec, plus whether the call needs user approval.
 */
class MaterializedPackTool internal constructor(
    val manifest: DomainPackManifest,
    val spec: PackToolSpec,
    private val executor: PackToolExecutor,
) {
    val name: String get() = spec.name

    /** Tools that are not read-only need explicit user approval before execution. */
    val requiresApproval: Boolean get() = !spec.readOnly

    /**
     * Fixed at 30 seconds for every pack tool, since no spec field overrides it.
     */
    val timeoutMs: Long = 30_000L

    /**
     * Rebuilds the input schema from the spec on every call.
     */
    fun toToolDefinition() = ToolDefinition(name = spec.name, description = spec.description, inputSchema = spec.toInputSchema())

    /** Runs the mapped call through the pack's executor. */
    suspend fun execute(args: JsonObject): String = executor.execute(manifest, spec, args)
}
