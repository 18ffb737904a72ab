package com.seldaro.ai.agent

import com.seldaro.ai.model.MessageRole

/** One attributable item inside the context window. */
data class ContextBudgetEntry(
    /** Stable identifier of the entry. */
    val refId: String,
    val section: ContextBudgetSection,
    /** Owning message role. */
    val role: MessageRole,
    /** Short human label for the breakdown row. */
    val title: String,
    /** Text preview of the entry. */
    val preview: String,
    val tokens: Int,
    val pinned: Boolean = false,
    val dropped: Boolean = false,
    /** Which retrieval tool produced a chunk, if any. */
    val source: String? = null,
)
