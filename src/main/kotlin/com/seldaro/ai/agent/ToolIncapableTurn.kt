package com.seldaro.ai.agent

/**
 * Records that a model returned a turn in which no tool could be dispatched —
 * the model named or emitted a tool the host does not have. This is a model
 * signal, not an audit of any tool's correctness.
 */
data class ToolIncapableTurn(
    val model: String,
    val leakedTool: String,
)
