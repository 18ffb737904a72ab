package com.seldaro.ai.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Surface contract for the kill-switch / gate flag state. Backed by
 * [KtorRemoteKillSwitches] via the feature catalog.
 *
 * ## Single-flag scope
 *
 * Exposes exactly one flag — `ai_subscription_gate`.
 */
interface RemoteKillSwitches {
    /**
     * Live mirror of the gate flag. `true` means the gate is on and the subscription check is
     * enforced, `false` means the gate is off.
     *
     * The default emit before [refresh] resolves is `false`.
     */
    val subscriptionGateEnabled: StateFlow<Boolean>

    /**
     * Force a fresh fetch from the catalog endpoint. On any error (network, parse, non-200) the
     * gate resolves to off.
     *
     * Returns the resolved enabled flag for convenience; ignore it and observe
     * [subscriptionGateEnabled] if you prefer the reactive shape.
     */
    suspend fun refresh(): Boolean
}
