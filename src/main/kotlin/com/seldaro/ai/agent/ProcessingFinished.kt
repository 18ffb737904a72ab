package com.seldaro.ai.agent

import kotlinx.coroutines.flow.first

// Waits for the current agent turn to finish (isProcessing returns to false).
class ProcessingFinished(private val loop: AgentLoop) {
    /**
     * Suspends until isProcessing emits false, so the result is always false.
     */
    suspend fun await(): Boolean = loop.isProcessing.first { !it }
}
