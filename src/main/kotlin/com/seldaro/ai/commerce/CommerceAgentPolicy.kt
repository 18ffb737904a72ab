/*
 * Holds serializable agent commerce limits; any field absent when decoded falls back to its
 * default, disabled or zero.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Actions are plain strings, so no name is checked against a fixed list.
 */
@Serializable
data class CommerceAgentPolicy(
    val enabled: Boolean = false,
    val dailySpendCapMinor: Long = 0,
    val autoApproveUnderMinor: Long = 0,
    val requiresApprovalAboveMinor: Long = 0,
    val maxRefundMinor: Long = 0,
    val maxPriceChangePct: Int = 0,
    val maxCouponDiscountMinor: Long = 0,
    val allowedActions: Set<String> = emptySet()
)
