package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * One step's outcome. It round-trips through serialization and carries the step's own tool trace
 * in [transcript].
 *
 * [summary] is the text describing what the step did.
 */
@Serializable
data class StepResult(
    val id: String,
    val status: String,
    val summary: String,
    val toolCallCount: Int,
    val tokensEstimate: Int,
    val transcript: List<TranscriptEvent> = emptyList(),
)
