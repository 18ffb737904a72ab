package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * @property provider typed provider identity — not a display string.
 */
data class CanonicalTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val classification: ToolClassification = ToolClassification.ReadOnly,
    val timeoutMs: Long,
    val requiresApproval: Boolean = false,
    val surfaces: Set<ToolSurfaceId> = ToolSurfaceId.entries.toSet(),
    val platforms: Set<PlatformId> = PlatformId.entries.toSet(),
    val provider: ToolProviderIdentity,
    val aliases: Set<String> = emptySet(),
    val execute: suspend (arguments: JsonObject) -> String,
) {
    /** Thin projection for provider request serialization. */
    fun toToolDefinition(): ToolDefinition =
        ToolDefinition(name, description, inputSchema)

    /**
     * The tool's *declaration*: every field except `execute`, so two tools
     * with distinct handlers but identical declarations compare equal.
     */
    internal fun declaration(): List<Any?> = listOf(
        name, description, inputSchema, classification, timeoutMs,
        requiresApproval, surfaces, platforms, provider, aliases,
    )
}
