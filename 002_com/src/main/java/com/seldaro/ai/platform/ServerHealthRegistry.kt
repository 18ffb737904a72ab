package com.seldaro.ai.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * Registry of the live state of all four server subsystems.
 *
 * Server implementations call into this registry to publish state changes;
 * observers subscribe to [snapshot].
 */
interface ServerHealthRegistry {
    /**
     * StateFlow keeps the latest snapshot, so new observers get the current state at once.
     */
    val snapshot: StateFlow<ServerHealthSnapshot>

    /**
     * error defaults to null for states without a failure message.
     */
    fun updateMcp(state: ServerState, error: String? = null)
    fun updateLocalApi(state: ServerState, error: String? = null)
    fun updateEngine(state: ServerState, error: String? = null)
    fun updateLocalLlm(state: ServerState, error: String? = null)
}
