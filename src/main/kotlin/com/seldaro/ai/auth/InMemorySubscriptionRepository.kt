/*
 * Holds a subscription snapshot in a state flow that changes only through set, so collectors of
 * subscription see each replacement as it happens.
 */
package com.seldaro.ai.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Pure in-memory repository. Holds whatever value is set; `startCheckout`
 * always returns null.
 */
class InMemorySubscriptionRepository(
    initial: Subscription = Subscription.Free,
) : SubscriptionRepository {

    private val state = MutableStateFlow(initial)
    override val subscription: StateFlow<Subscription> = state.asStateFlow()

    /** Replaces the held snapshot. */
    fun set(snapshot: Subscription) { state.value = snapshot }

    /**
     * Nothing is fetched here: refresh just reads back the last snapshot given to the constructor
     * or to set.
     */
    override suspend fun refresh(): Subscription = state.value

    override suspend fun startCheckout(tier: SubscriptionTier): String? = null
}
