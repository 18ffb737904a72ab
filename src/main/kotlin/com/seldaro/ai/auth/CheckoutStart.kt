/*
 * Sealed outcomes let a when over checkout results cover every case: a ready link, no sign-in, no
 * billing setup, or another failure.
 */
package com.seldaro.ai.auth

/** Result of requesting a checkout link. */
sealed interface CheckoutStart {
    /**
     * Only the URL is required; counts and amounts default to zero.
     */
    data class Ready(
        val checkoutUrl: String,
        val seats: Long = 0,
        val quantity: Long = 0,
        val unitAmountMinorInr: Long = 0,
        val totalAmountMinorInr: Long = 0,
    ) : CheckoutStart

    data object NotSignedIn : CheckoutStart

    data object BillingNotConfigured : CheckoutStart

    data class Unavailable(val reason: String) : CheckoutStart
}
