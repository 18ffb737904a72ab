package com.seldaro.ai.agent

sealed interface HookOutcome {
    /**
     * Hook run records, carried by both outcomes.
     */
    val runs: List<HookRunRecord>

    /**
     * No hook blocked the action.
     */
    data class Allowed(override val runs: List<HookRunRecord>) : HookOutcome

    /** One of the hooks blocked the action, for the given [reason]. */
    data class Blocked(val reason: String, override val runs: List<HookRunRecord>) : HookOutcome
}
