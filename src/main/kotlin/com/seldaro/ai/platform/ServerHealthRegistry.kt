package com.seldaro.ai.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * Extension point for per-server health.
 */
interface ServerHealthRegistry {
    /** Live snapshot. */
    val snapshot: StateFlow<ServerHealthSnapshot>

    /** Update the MCP server's health and optional short reason. */
    fun updateMcp(state: ServerState, error: String? = null)

    /** Update the Local API server's health and reason. */
    fun updateLocalApi(state: ServerState, error: String? = null)

    /** Update the engine's health and reason. */
    fun updateEngine(state: ServerState, error: String? = null)

    /** Update the local LLM's health and reason. */
    fun updateLocalLlm(state: ServerState, error: String? = null)

    /**
     * Update the `llama-server` sidecar's health. Default no-op so
     * implementations without a sidecar need not override it.
     */
    fun updateLlamaSidecar(state: ServerState, error: String? = null) = Unit
}
