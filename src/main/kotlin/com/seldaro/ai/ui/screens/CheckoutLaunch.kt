package com.seldaro.ai.ui.screens

import androidx.compose.ui.platform.UriHandler

import com.seldaro.ai.auth.CheckoutStart
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.platform.Logger

/**
 * One string serves both a successfully opened browser and a Ready start, so the two paths always
 * show the same copy.
 */
private const val CHECKOUT_OPENED_MESSAGE =
    "Browser opened. Complete payment, then return to this window."

/**
 * Starts checkout for [tier] and opens the checkout page through [uriHandler].
 *
 * @return a user-facing message describing the outcome.
 */
suspend fun launchCheckout(
    repository: SubscriptionRepository,
    tier: SubscriptionTier,
    uriHandler: UriHandler,
): String {
    val start = repository.startCheckoutDetailed(tier)
    // Only Ready carries a checkout URL. Every other outcome returns copy without opening
    // anything.
    return if (start is CheckoutStart.Ready) openCheckout(uriHandler, start.checkoutUrl)
    else checkoutFailureMessage(start)
}

/** Opens [url] via [uriHandler], with a fallback message if the handler throws. */
fun openCheckout(uriHandler: UriHandler, url: String): String = try {
    uriHandler.openUri(url)
    // Returned only once openUri has come back without throwing.
    CHECKOUT_OPENED_MESSAGE
} catch (t: Throwable) {
    // Any Throwable from openUri is caught and only its message is logged. The user still gets the
    // URL to open by hand.
    Logger.w("CheckoutLaunch", "openUri failed: ${t.message}")
    "Could not open browser. Visit $url manually."
}

/** Maps a [CheckoutStart] to user-facing copy. */
fun checkoutFailureMessage(start: CheckoutStart): String = when (start) {
    is CheckoutStart.Ready -> CHECKOUT_OPENED_MESSAGE
    CheckoutStart.NotSignedIn ->
        "Sign in to your Examplecorp account first — checkout is tied to your workspace."
    CheckoutStart.BillingNotConfigured ->
        "Card payments aren't switched on for Examplecorp AI yet, so there is nothing " +
            "to pay here right now. Keep using the free tier, or email " +
            "support@examplecorp.example to arrange an invoice."
    is CheckoutStart.Unavailable ->
        "Couldn't start checkout — ${start.reason}. Email support@examplecorp.example to upgrade."
}
