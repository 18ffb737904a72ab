package com.seldaro.ai.agent

/** Default `maxToolTokens` for the profile, derived from its context window size. */
val ToolProfile.defaultMaxToolTokens: Int
    get() = when (this) {
        // Both budgets come from fixed window sizes, not the connected model's actual window.
        ToolProfile.COMPACT -> ToolBudget.maxToolTokensForWindow(8000)
        ToolProfile.FULL -> ToolBudget.maxToolTokensForWindow(200000)
    }
