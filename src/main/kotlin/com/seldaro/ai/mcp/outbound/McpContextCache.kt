package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Thread-safe, multi-server context cache. Holds per-server [ServerContextSnapshot]s and
 * exposes ONLY vetted context (from CONNECTED servers, or DEGRADED servers within their bounded
 * grace window). A FAILED snapshot is discarded outright; a DEGRADED snapshot contributes for at
 * most [degradedGraceMs] after the first degraded observation. Aggregation is deterministic
 * (CONNECTED before DEGRADED, then server id).
 */
class McpContextCache(
    private val maxRemoteResources: Int = DEFAULT_MAX_REMOTE_RESOURCES,
    private val maxRemotePrompts: Int = DEFAULT_MAX_REMOTE_PROMPTS,
    private val degradedGraceMs: Long = 15L * 60L * 1000L,
    private val nowMs: () -> Long,
) {
    companion object {
        const val DEFAULT_MAX_REMOTE_RESOURCES = 512
        const val DEFAULT_MAX_REMOTE_PROMPTS = 128
    }

    private val _snapshots = MutableStateFlow<Map<String, ServerContextSnapshot>>(emptyMap())
    val snapshots: StateFlow<Map<String, ServerContextSnapshot>> = _snapshots.asStateFlow()

    /** (Re)populate a connected server's captured context. */
    fun putConnected(
        serverId: String,
        namespace: String,
        resources: List<ContextResource>,
        prompts: List<ContextPrompt>,
    ) {
        // A new snapshot has a null degradedSinceMs, so a later degrade starts a fresh grace
        // window.
        _snapshots.update { map ->
            map + (serverId to ServerContextSnapshot(serverId, namespace, McpServerStatus.Connected, resources, prompts, null))
        }
    }

    /** Mark a known server degraded. Sets [ServerContextSnapshot.degradedSinceMs] only on the FIRST transition. */
    fun markDegraded(serverId: String) {
        _snapshots.update { map ->
            val prev = map[serverId] ?: return@update map
            map + (serverId to prev.copy(
                status = McpServerStatus.Degraded,
                degradedSinceMs = prev.degradedSinceMs ?: nowMs(),
            ))
        }
    }

    /** Mark a known server failed: drop its context immediately (no grace). */
    fun markFailed(serverId: String) {
        _snapshots.update { map ->
            val prev = map[serverId] ?: return@update map
            // The entry stays in the map with Failed status, but with no context to expose.
            map + (serverId to prev.copy(status = McpServerStatus.Failed, resources = emptyList(), prompts = emptyList()))
        }
    }

    fun remove(serverId: String) = _snapshots.update { it - serverId }
    fun clear() { _snapshots.value = emptyMap() }

    fun visibleResources(): List<ContextResource> = drain(maxRemoteResources) { it.resources }
    fun visiblePrompts(): List<ContextPrompt> = drain(maxRemotePrompts) { it.prompts }

    /** Vetted ordering: drop FAILED and expired DEGRADED; CONNECTED before DEGRADED, then by id. */
    private fun <T> drain(budget: Int, select: (ServerContextSnapshot) -> List<T>): List<T> {
        // The clock is read once, so every snapshot is judged against the same instant.
        val now = nowMs()
        val eligible = _snapshots.value.values
            .filter { snap ->
                when (snap.status) {
                    McpServerStatus.Connected -> true
                    // A degraded snapshot with no first-observed timestamp is discarded.
                    McpServerStatus.Degraded -> snap.degradedSinceMs?.let { now - it < degradedGraceMs } ?: false
                    McpServerStatus.Failed -> false
                }
            }
            .sortedWith(compareBy({ if (it.status == McpServerStatus.Connected) 0 else 1 }, { it.serverId }))
        val out = ArrayList<T>()
        for (snap in eligible) {
            for (item in select(snap)) {
                // The budget spans all servers, so later servers in the order can be cut off
                // entirely.
                if (out.size >= budget) return out
                out += item
            }
        }
        return out
    }
}
