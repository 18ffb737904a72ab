package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tool surface of every attached MCP server, kept as one map of per-server snapshots.
 *
 * Every change builds a new [ServerToolSnapshot] for one server, and the whole [StateFlow] map is
 * swapped in a single update. A reader sees either the map before a change or after it, never
 * half of it.
 *
 * ### Status
 * A failed server keeps its namespace, error and failure time but no tools, so it is never a
 * callable tool. A degraded server keeps its last-known tools, but [visibleTools] offers them only
 * while it is inside the grace period.
 */
class McpToolCache(
    private val maxRemoteTools: Int = DEFAULT_MAX_REMOTE_TOOLS,
    private val degradedGraceMs: Long = DEFAULT_DEGRADED_GRACE_MS,
    private val nowMs: () -> Long,
) {
    private val _snapshots = MutableStateFlow<Map<String, ServerToolSnapshot>>(emptyMap())

    /** Atomic snapshot of every attached server's surface. Map replacement is one publication. */
    val snapshots: StateFlow<Map<String, ServerToolSnapshot>> = _snapshots.asStateFlow()

    /** Replaces [serverId] with a freshly probed surface, marking it [McpServerStatus.Connected]. */
    fun putConnected(
        serverId: String,
        namespace: String,
        tools: List<CanonicalTool>,
        surfaceFingerprint: String,
    ) {
        // update may run this lambda again if another change lands first. It only builds the new
        // map from current.
        _snapshots.update { current ->
            current + (serverId to ServerToolSnapshot(
                serverId = serverId,
                namespace = namespace,
                status = McpServerStatus.Connected,
                tools = tools,
                degradedSinceMs = null,
                error = null,
                surfaceFingerprint = surfaceFingerprint,
            ))
        }
    }

    /**
     * Marks [serverId] degraded **without** discarding its last-known tools. An unknown server is
     * left out; an already degraded one keeps its original degraded-since time.
     */
    fun markDegraded(serverId: String, error: String) {
        _snapshots.update { current ->
            val existing = current[serverId] ?: return@update current
            current + (serverId to existing.copy(
                status = McpServerStatus.Degraded,
                degradedSinceMs = existing.degradedSinceMs ?: nowMs(),
                error = error,
            ))
        }
    }

    /**
     * Marks [serverId] failed, and **discards** its tools, so a failed server can never contribute
     * a tool to [visibleTools].
     */
    fun markFailed(serverId: String, namespace: String, error: String) {
        _snapshots.update { current ->
            val existing = current[serverId]
            current + (serverId to ServerToolSnapshot(
                serverId = serverId,
                namespace = existing?.namespace ?: namespace,
                status = McpServerStatus.Failed,
                tools = emptyList(),
                degradedSinceMs = existing?.degradedSinceMs ?: nowMs(),
                error = error,
                surfaceFingerprint = existing?.surfaceFingerprint ?: "",
            ))
        }
    }

    /** Removes [serverId] entirely. */
    fun remove(serverId: String) {
        _snapshots.update { current -> current - serverId }
    }

    /** Drops everything. */
    fun clear() {
        _snapshots.value = emptyMap()
    }

    /**
     * Every tool the agent layer may see, capped at [maxRemoteTools].
     *
     * Only [McpServerStatus.Connected] servers and [McpServerStatus.Degraded] servers still inside
     * the grace window contribute; [McpServerStatus.Failed] servers never do. Connected servers come
     * first, then by server id, and tools are taken in that order until the cap is reached.
     */
    fun visibleTools(): List<CanonicalTool> {
        val now = nowMs()
        val eligible = _snapshots.value.values
            .filter { snapshot ->
                when (snapshot.status) {
                    McpServerStatus.Connected -> true
                    McpServerStatus.Failed -> false
                    McpServerStatus.Degraded -> {
                        val since = snapshot.degradedSinceMs
                        // A degraded server with no degraded-since time is hidden. Otherwise it
                        // stays visible while strictly inside the window. With the 15-minute
                        // default, a server degraded at 0 ms is offered up to 899,999 ms and
                        // hidden from 900,000 ms.
                        since != null && (now - since) < degradedGraceMs
                    }
                }
            }
            .sortedWith(compareBy({ if (it.status == McpServerStatus.Connected) 0 else 1 }, { it.serverId }))
        // The initial capacity is bounded at 64, so a large cap does not preallocate a large
        // array.
        val out = ArrayList<CanonicalTool>(minOf(maxRemoteTools, 64))
        for (snapshot in eligible) {
            for (tool in snapshot.tools) {
                // The cap is checked before adding, so a cap of 0 yields an empty list. Tools past
                // the cap are dropped, even part of one server's list.
                if (out.size >= maxRemoteTools) return out
                out += tool
            }
        }
        return out
    }

    companion object {
        /** Upper bound on how many remote tools the agent layer is shown; the rest are omitted. */
        const val DEFAULT_MAX_REMOTE_TOOLS = 128

        /** Fifteen minutes. */
        const val DEFAULT_DEGRADED_GRACE_MS = 15 * 60 * 1000L
    }
}
