package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-session prompt counter and the token-economy budget gate. One [SessionPromptMeter]
 * lives per conversation session (not per intent — a budget is a spend for the user's
 * attention across the whole sitting, not per action).
 *
 * The [overBudget] flag turns true once the prompt count exceeds [budget].
 */
class SessionPromptMeter(
    /** Prompts-per-session before the over-budget banner fires. */
    val budget: Int = 3,
) {
    private val _prompts = MutableStateFlow(0)
    /**
     * Read-only view, so only recordPrompt changes the count.
     */
    val prompts: StateFlow<Int> get() = _prompts.asStateFlow()

    val count: Int get() = _prompts.value
    /**
     * Strictly greater: with budget 3, the flag turns true on the fourth prompt.
     */
    val overBudget: Boolean get() = _prompts.value > budget

    /** Increment the session prompt count by one. */
    fun recordPrompt() {
        _prompts.value = _prompts.value + 1
    }
}
