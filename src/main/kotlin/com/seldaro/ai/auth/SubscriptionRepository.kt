/*
 * Exposes the current subscription as a state flow, a suspend refresh, and checkout starts.
 */
package com.seldaro.ai.auth

import kotlinx.coroutines.flow.StateFlow

/** Source of the signed-in user's [Subscription] and of checkout links. */
interface SubscriptionRepository {
    val subscription: StateFlow<Subscription>

    suspend fun refresh(): Subscription

    /**
     * A null result means no checkout link. The default startCheckoutDetailed maps that to
     * BillingNotConfigured, so implementers only supply this method.
     */
    suspend fun startCheckout(tier: SubscriptionTier): String?

    /** Checkout with the reason when no link is given; without a billing backend there is none. */
    suspend fun startCheckoutDetailed(tier: SubscriptionTier): CheckoutStart =
        startCheckout(tier)?.let { CheckoutStart.Ready(it) } ?: CheckoutStart.BillingNotConfigured
}
