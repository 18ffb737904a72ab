/*
 * Keeps four servers' health in one immutable snapshot behind a read-only StateFlow; each update
 * method swaps in a copy with one server's state and error replaced.
 */
package com.seldaro.ai.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ServerHealthRegistryImpl : ServerHealthRegistry {
    private val _snapshot = MutableStateFlow(ServerHealthSnapshot())
    override val snapshot: StateFlow<ServerHealthSnapshot> = _snapshot.asStateFlow()

    override fun updateMcp(state: ServerState, error: String?) {
        // update retries on contention, so concurrent calls for different servers keep each
        // other's changes; passing null clears the old error.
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
}
