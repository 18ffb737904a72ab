/*
 * Keeps the latest health of five servers in one immutable snapshot held by a state flow and
 * exposed read-only to collectors. Each update method swaps one server's state and error message
 * together, leaving the other servers' fields as they were.
 */
package com.seldaro.ai.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Default in-memory implementation. Each server writes its own pair of
 * state and error fields into the shared snapshot.
 */
class ServerHealthRegistryImpl : ServerHealthRegistry {
    /**
     * Starts with every server Unavailable and no error messages.
     */
    private val _snapshot = MutableStateFlow(ServerHealthSnapshot())
    override val snapshot: StateFlow<ServerHealthSnapshot> = _snapshot.asStateFlow()

    override fun updateMcp(state: ServerState, error: String?) {
        // update retries the copy if another thread changed the value meanwhile, so concurrent
        // updates to different servers are not lost; a null error clears the old message.
        _snapshot.update { it.copy(mcpServer = state, mcpErrorMessage = error) }
    }

    override fun updateLocalApi(state: ServerState, error: String?) {
        _snapshot.update { it.copy(localApiServer = state, localApiErrorMessage = error) }
    }

    override fun updateEngine(state: ServerState, error: String?) {
        _snapshot.update { it.copy(engineProcess = state, engineErrorMessage = error) }
    }

    override fun updateLocalLlm(state: ServerState, error: String?) {
        _snapshot.update { it.copy(localLlm = state, localLlmErrorMessage = error) }
    }

    override fun updateLlamaSidecar(state: ServerState, error: String?) {
        _snapshot.update { it.copy(llamaSidecar = state, llamaSidecarErrorMessage = error) }
    }
}
