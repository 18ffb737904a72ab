/*
 * Bundles a step's final text, success flag, tool-call and token counts, and transcript.
 */
package com.seldaro.ai.agent

data class SubAgentStepOutcome(
    val finalText: String,
    val ok: Boolean,
    val toolCallCount: Int,
    val tokensEstimate: Int,
    val transcript: List<TranscriptEvent>,
)
