package com.seldaro.ai.agent

/** Default context limit when the active model's capacity is unknown. */
const val DEFAULT_CONTEXT_LIMIT = 200_000

/** Stable id used for the system-prompt row in [ContextBudgetSnapshot]. */
const val SYSTEM_PROMPT_ID = "__context_budget_system_prompt__"

/**
 * Measured in characters, not tokens. The system-prompt row keeps 80 characters of preview and
 * each message row keeps 60.
 */
private const val SYSTEM_PROMPT_PREVIEW_CHARS = 80
private const val MESSAGE_PREVIEW_CHARS = 60

/** Tool names whose results are RAG retrieval output (rendered as chunks, not raw messages). */
internal val RETRIEVAL_TOOL_NAMES = setOf(
    "search_code", "search_symbols", "search_definitions",
    "semantic_search", "search_context", "get_chunk", "get_context", "get_file",
    "get_file_structure", "get_symbol_context", "get_symbol_usages", "find_references",
    "get_call_graph", "analyze_impact", "seldaro_context", "ground_task",
    "recall_conversation",
)
