package com.seldaro.ai.agent

/** Where an entry sits inside the context window, for grouping in the UI. */
enum class ContextBudgetSection { SYSTEM_PROMPT, MESSAGE, RETRIEVED_CHUNK }
