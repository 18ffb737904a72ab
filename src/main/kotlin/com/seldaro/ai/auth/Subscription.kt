/*
 * Holds a user's subscription tier and monthly token usage, deriving remaining tokens and the
 * over-limit flag from them.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Subscription state and monthly token usage.
 */
@Serializable
data class Subscription(
    val tier: SubscriptionTier,
    val monthlyTokenAllowance: Long,
    val tokensUsedThisMonth: Long,
    @Serializable(with = NullableInstantSerializer::class) val renewsAt: Instant? = null,
    val stripeCustomerId: String? = null,
) {
    /**
     * Clamped at zero: allowance 100,000 with 120,000 used gives 0, not -20,000.
     */
    val remainingTokens: Long get() = (monthlyTokenAllowance - tokensUsedThisMonth).coerceAtLeast(0L)
    /**
     * Only the FREE tier can be over limit.
     */
    val isOverLimit: Boolean get() = tokensUsedThisMonth >= monthlyTokenAllowance && tier == SubscriptionTier.FREE

    companion object {
        /**
         * With a zero allowance this counts as over limit at once.
         */
        val UNKNOWN = Subscription(
            tier = SubscriptionTier.FREE,
            monthlyTokenAllowance = 0,
            tokensUsedThisMonth = 0,
        )

        val Free = Subscription(
            tier = SubscriptionTier.FREE,
            monthlyTokenAllowance = 100_000L,
            tokensUsedThisMonth = 0,
        )

        /**
         * Same instance as Free.
         */
        val FREE_DEFAULT = Free
    }
}
