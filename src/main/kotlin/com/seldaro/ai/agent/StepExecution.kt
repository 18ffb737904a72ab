package com.seldaro.ai.agent

/**
 * Outcome of running one step: its summary, whether it succeeded, the tool calls and tokens it used,
 * and its own transcript.
 */
data class StepExecution(
    val summary: String,
    val ok: Boolean,
    val toolCallCount: Int = 0,
    val tokensEstimate: Int = 0,
    val transcript: List<TranscriptEvent> = emptyList(),
)
