/*
 * Describes one plan; checkout reads only its tier.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.auth.SubscriptionTier

data class PlanCard(
    val tier: SubscriptionTier,
    val priceLabel: String,
    val tagline: String,
    val bullets: List<String>,
)
