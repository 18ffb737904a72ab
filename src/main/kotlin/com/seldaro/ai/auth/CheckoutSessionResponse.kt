/*
 * Holds a decoded checkout-session reply; every field has a default, so missing keys decode to
 * empty text or zero.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutSessionResponse(
    val status: String = "",
    val message: String = "",
    val checkoutUrl: String = "",
    val seats: Long = 0,
    val quantity: Long = 0,
    val unitAmountMinorInr: Long = 0,
    val totalAmountMinorInr: Long = 0,
)
