package com.seldaro.ai.mcp

import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolSurfaceId
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holder for "who is making this tool call". The three fields live in a
 * single immutable data class, so each `adopt(...)` is one state swap and
 * readers see either the prior identity or the new one, never a mix.
 */
class McpCallerIdentity {

    /** Full identity tuple; new state replaces `value`. */
    private data class Identity(
        val surface: ToolSurfaceId,
        val principal: Principal,
        val clientId: String?,
    )

    /**
     * Until adopt() is called, callers are anonymous over MCP_HTTP with no client id.
     */
    private val state = MutableStateFlow(
        Identity(
            surface = ToolSurfaceId.MCP_HTTP,
            principal = Principal.anonymous(ToolSurfaceId.MCP_HTTP),
            clientId = null,
        ),
    )

    val surface: ToolSurfaceId get() = state.value.surface
    val principal: Principal get() = state.value.principal
    val clientId: String? get() = state.value.clientId

    /** Replaces the whole identity in a single swap. */
    fun adopt(surface: ToolSurfaceId, principal: Principal, clientId: String? = null) {
        // Plain assignment with no merge, so the last adopt() wins outright.
        state.value = Identity(surface, principal, clientId)
    }

    /**
     * Resolve the [ContextStoreKey] the current caller is scoped under:
     *
     *  - `MCP_STDIO` → per-client key from [ContextStoreKey.forClient] with [clientId];
     *  - anything else → the app-local [ContextStoreKey.Local] store.
     */
    fun contextStoreKey(): ContextStoreKey =
        if (surface == ToolSurfaceId.MCP_STDIO) {
            // clientId can still be null here when stdio was adopted without one.
            ContextStoreKey.forClient(clientId)
        } else {
            ContextStoreKey.Local
        }
}
