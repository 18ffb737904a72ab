package com.seldaro.ai.policy

/** Where the user stands against the monthly AI token budget. */
enum class TokenBudgetLevel {
    /** Above the alert threshold but not yet exhausted. */
    Approaching,
    /** At or above 100% of the budget. */
    Exhausted,
}
