package com.seldaro.ai.policy

/** Which authoritative source produced a [TokenQuotaStatus]. */
enum class TokenQuotaSource {
    /** Org-entitlements quota (`aiMonthlyTokens` / `tokensUsedThisMonth`). */
    OrgEntitlement,

    /** Hosted-platform quota (`monthlyTokenAllowance` / `tokensUsedThisMonth`). */
    HostedSubscription,

    /** No authoritative source — the UI stays unbounded. */
    None,
}
