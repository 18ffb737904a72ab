package com.seldaro.ai.ai

/**
 * id may be null; malformed stays false unless explicitly set.
 */
data class ToolCallData(
    val id: String? = null,
    val function: FunctionCallData,
    /**
     * True when the model sent arguments for this call that were not
     * valid JSON.
     */
    val malformed: Boolean = false,
)
