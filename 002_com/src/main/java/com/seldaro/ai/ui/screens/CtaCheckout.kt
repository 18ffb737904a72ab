/*
 * Runs checkout for the plan's tier and shows the returned text as the status message, then clears
 * the in-progress tier.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier

private suspend fun launchCtaCheckout(
    repository: SubscriptionRepository,
    plan: PlanCard,
    uriHandler: UriHandler,
    statusMessage: MutableState<String>,
    checkoutInProgress: MutableState<SubscriptionTier?>,
) {
    statusMessage.value = launchCheckout(
        repository = repository,
        tier = plan.tier,
        uriHandler = uriHandler
    )
    // Cleared only after the status is set, so the marker stays until checkout returns.
    checkoutInProgress.value = null
}
