package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * A [ToolRegistry] that merges the tools of [local] and [remote]:
 *  - [local]  = the registry whose tools always take precedence.
 *  - [remote] = a registry whose tool set may change at runtime.
 *  - [version]= bumped whenever the remote tool set changes, so the merged set
 *               re-aggregates on the next access.
 *
 * Each dispatch routes to the registry that owns the tool; a name collision
 * resolves to [local], so a remote tool can never shadow a local one.
 */
class CompositeToolRegistry(
    private val local: ToolRegistry,
    private val remote: ToolRegistry,
    private val version: StateFlow<Long>,
) : ToolRegistry {

    private class Index(
        val version: Long,
        val definitions: List<ToolDefinition>,
        val owners: Map<String, ToolRegistry>,
    )

    private val index = MutableStateFlow(build(version.value))

    override fun toolDefinitions(): List<ToolDefinition> = current().definitions

    /**
     * Names in neither registry fall back to local, here and in execute.
     */
    override fun requiresApproval(toolName: String): Boolean =
        (current().owners[toolName] ?: local).requiresApproval(toolName)

    /**
     * No fallback here: a name in neither registry yields null.
     */
    override fun descriptor(toolName: String): ToolDescriptor? =
        current().owners[toolName]?.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String =
        (current().owners[name] ?: local).execute(name, arguments)

    /** Re-aggregate when the remote tool set has changed since last build. */
    private fun current(): Index {
        val cached = index.value
        val v = version.value
        // Only a version bump triggers a rebuild; remote changes without one stay invisible.
        if (cached.version == v) return cached
        val next = build(v)
        // Concurrent callers may each rebuild; the last write is kept.
        index.value = next
        return next
    }

    private fun build(v: Long): Index {
        val localDefs = local.toolDefinitions()
        val localNames = localDefs.mapTo(HashSet(localDefs.size)) { it.name }
        // Drop any remote tool that collides with a local one — local tools win.
        val remoteDefs = remote.toolDefinitions().filterNot { it.name in localNames }

        val owners = HashMap<String, ToolRegistry>(localDefs.size + remoteDefs.size)
        localDefs.forEach { owners[it.name] = local }
        remoteDefs.forEach { owners[it.name] = remote }

        // Local definitions come first. Example: local {a, b}, remote {b, c} gives [a, b, c], with
        // b owned by local.
        return Index(v, localDefs + remoteDefs, owners)
    }
}
