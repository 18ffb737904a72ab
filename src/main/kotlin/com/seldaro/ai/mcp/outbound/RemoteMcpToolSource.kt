package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool
import com.seldaro.ai.agent.ToolSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A [ToolSource] over the external MCP servers the user connected: it exposes the
 * cached tools held by the [McpToolCache]. Reads the cache directly (no MCP call on
 * the path).
 */
class RemoteMcpToolSource(
    private val cache: McpToolCache,
) : ToolSource {

    override val id: String = ID

    override val priority: Int = PRIORITY

    /**
     * Same cache read as list(), so seeded tools and a later listing match until the cache
     * changes.
     */
    override fun seed(): List<CanonicalTool> = cache.visibleTools()

    /**
     * visibleTools() is also called from non-suspending seed(), so listing never waits on a remote
     * server.
     */
    override suspend fun list(): List<CanonicalTool> = cache.visibleTools()

    /** Emits when the set of non-failed servers or their tool surfaces changes. */
    val changes: Flow<Unit>
        get() = cache.snapshots
            .map { servers ->
                servers.values
                    .filter { it.status != McpServerStatus.Failed }
                    .sortedBy { it.serverId }
                    .joinToString("|") { "${it.serverId}@${it.surfaceFingerprint}" }
            }
            .distinctUntilChanged()
            .map { Unit }

    companion object {
        /**
         * Also used as this source's id.
         */
        const val ID: String = "mcp-remote"

        const val PRIORITY: Int = 10
    }
}
