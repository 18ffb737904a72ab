/*
 * Keeps the subscription gate flag in a mutable state flow, which set writes and which both the
 * read-only view and refresh expose.
 */
package com.seldaro.ai.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory implementation; [refresh] just reports the current value.
 */
class InMemoryRemoteKillSwitches(
    initial: Boolean = false,
) : RemoteKillSwitches {
    private val gateEnabled = MutableStateFlow(initial)
    override val subscriptionGateEnabled: StateFlow<Boolean> = gateEnabled.asStateFlow()

    fun set(enabled: Boolean) { gateEnabled.value = enabled }

    /**
     * Nothing is fetched; this returns whatever set last stored, or the initial value.
     */
    override suspend fun refresh(): Boolean = gateEnabled.value
}
