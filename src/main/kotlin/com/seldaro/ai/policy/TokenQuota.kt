package com.seldaro.ai.policy

import com.seldaro.ai.auth.Subscription

/**
 * Reconcile the entitlement-driven quota and the hosted subscription into the single
 * [TokenQuotaStatus] every quota widget should render.
 *
 * When org entitlements have been fetched ([entitlementsFetched]) and report a positive
 * monthly limit they win — `used = tokensUsedThisMonth`, `limit = aiMonthlyTokens`.
 *
 * Otherwise the hosted-platform [subscription] drives it, but only when both
 * `monthlyTokenAllowance` and `tokensUsedThisMonth` are positive.
 *
 * In every other case [TokenQuotaStatus.UNKNOWN] is returned so the UI stays unbounded
 * instead of showing a false 0%/exhausted.
 */
fun reconcileTokenQuota(
    entitlements: EntitlementSummary?,
    entitlementsFetched: Boolean,
    subscription: Subscription? = null,
): TokenQuotaStatus {
    // Only the limit gates this branch. Zero usage still yields an OrgEntitlement status, which
    // shows 0%.
    if (entitlementsFetched && entitlements != null && entitlements.aiMonthlyTokens > 0L) {
        return TokenQuotaStatus(
            used = entitlements.tokensUsedThisMonth,
            limit = entitlements.aiMonthlyTokens,
            source = TokenQuotaSource.OrgEntitlement,
        )
    }
    // Unlike entitlements, a subscription with zero usage is not used, so the result falls through
    // to UNKNOWN.
    if (subscription != null && subscription.monthlyTokenAllowance > 0L && subscription.tokensUsedThisMonth > 0L) {
        return TokenQuotaStatus(
            used = subscription.tokensUsedThisMonth,
            limit = subscription.monthlyTokenAllowance,
            source = TokenQuotaSource.HostedSubscription,
        )
    }
    // This is also reached when entitlements are not fetched, or when their limit is zero or
    // negative.
    return TokenQuotaStatus.UNKNOWN
}
