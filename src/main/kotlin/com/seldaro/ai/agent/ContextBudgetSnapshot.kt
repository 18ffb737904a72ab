package com.seldaro.ai.agent

/** The full ledger — everything that occupies (or was considered for) the window. */
data class ContextBudgetSnapshot(
    val modelId: String,
    val limitTokens: Int,
    /** Total estimated tokens in use. */
    val usedTokens: Int,
    val systemPrompt: ContextBudgetEntry?,
    /** The conversation window entries (system prompt kept separately in [systemPrompt]). */
    val messages: List<ContextBudgetEntry>,
    /** Chunks that retrieval pulled into the window. */
    val retrievedChunks: List<ContextBudgetEntry>,
) {
    /**
     * A zero or negative limit yields 0.0 instead of dividing by zero. Usage over the limit is
     * clamped, so 250,000 of 200,000 reads 1.0, not 1.25.
     */
    val usedRatio: Double
        get() = if (limitTokens <= 0) 0.0 else (usedTokens.toDouble() / limitTokens).coerceIn(0.0, 1.0)

    /** Number of messages that were not dropped. */
    val activeMessageCount: Int get() = messages.count { !it.dropped }

    companion object {
        val EMPTY = ContextBudgetSnapshot(
            modelId = "", limitTokens = DEFAULT_CONTEXT_LIMIT, usedTokens = 0,
            systemPrompt = null, messages = emptyList(), retrievedChunks = emptyList(),
        )
    }
}
