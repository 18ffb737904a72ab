package com.seldaro.ai.policy

import kotlin.ranges.coerceIn

/** Alert threshold — warn the user when usage crosses 85% of the monthly budget. */
const val TOKEN_BUDGET_ALERT_THRESHOLD = 0.85

/**
 * Classify where the monthly token usage sits, or `null` when no warning is needed
 * (unknown budget, zero usage, or at or below the alert threshold).
 *
 *  - [TokenBudgetLevel.Exhausted]   — `used >= limit`
 *  - [TokenBudgetLevel.Approaching] — above [TOKEN_BUDGET_ALERT_THRESHOLD] but not yet exhausted
 */
fun tokenBudgetLevel(used: Long, limit: Long): TokenBudgetLevel? {
    if (limit <= 0L || used <= 0L) return null
    // This check comes before the ratio, so any usage at or over the limit reports Exhausted
    // rather than Approaching.
    if (used >= limit) return TokenBudgetLevel.Exhausted
    val ratio = used.toDouble() / limit.toDouble()
    // The comparison is strict, so exactly 85% gives null. For example, 850 of 1000 is 0.85, so no
    // warning.
    return if (ratio > TOKEN_BUDGET_ALERT_THRESHOLD) TokenBudgetLevel.Approaching else null
}

/**
 * Percentage of the monthly budget used, clamped to `[0, 999]`. Returns 0 when the
 * budget is unknown or nothing has been used.
 */
fun tokenBudgetPercent(used: Long, limit: Long): Int {
    if (limit <= 0L || used <= 0L) return 0
    // Integer division truncates. For example, 1999 of 2000 gives 99, and 25000 of 1000 is clamped
    // to 999.
    return ((used * 100L) / limit).coerceIn(0L, 999L).toInt()
}
