package com.seldaro.ai.policy

/**
 * Single source of truth for "where does the user stand against the AI token budget?"
 *
 * Both the entitlement-driven quota and the hosted-platform subscription are wired in by
 * [reconcileTokenQuota], which makes the *non-zero limit* the "fetched" gate — see that
 * function for the details. Without a usable source it resolves to [UNKNOWN] so no quota
 * widget flashes a misleading 0%/exhausted.
 *
 * @param used  tokens consumed this period, a non-negative number.
 * @param limit the period ceiling; `<= 0` means "unknown / not yet fetched" (render nothing).
 * @param source which authoritative source produced this status.
 */
data class TokenQuotaStatus(
    val used: Long,
    val limit: Long,
    val source: TokenQuotaSource,
) {
    /** Where the user stands, or `null` when under the alert threshold / quota unknown. */
    val level: TokenBudgetLevel? = tokenBudgetLevel(used, limit)

    /** Percentage of the budget consumed, clamped to `[0, 999]`. */
    val percent: Int get() = tokenBudgetPercent(used, limit)

    /**
     * `true` only when [used] / [limit] came from a real source and usage has reached
     * the limit.
     */
    val isExhausted: Boolean get() = source != TokenQuotaSource.None && level == TokenBudgetLevel.Exhausted

    /**
     * A limit of 0 makes level null and percent 0, so isExhausted is false on both conditions.
     * Data class equality means any status built with 0, 0 and None equals UNKNOWN.
     */
    companion object {
        /** The "no authoritative source yet" sentinel — keeps the UI unbounded. */
        val UNKNOWN = TokenQuotaStatus(used = 0L, limit = 0L, source = TokenQuotaSource.None)
    }
}
