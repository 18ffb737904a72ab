package com.seldaro.ai.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// Runs one repair turn: sends [repairPrompt], waits for it to finish
// (bounded by the global deadline), and returns true only on a clean success.
class RepairTurnRunner(
    private val loop: AgentLoop,
    private val config: HeadlessConfig,
    private val scope: CoroutineScope,
    private val globalDeadline: Long,
) {
    suspend operator fun invoke(repairPrompt: String): Boolean {
        loop.sendMessage(repairPrompt, config.model, scope)
        val remaining = globalDeadline - System.currentTimeMillis()
        // An already passed deadline counts as a timeout; a finished turn yields a non-null
        // Boolean.
        val done = remaining > 0 && withTimeoutOrNull(remaining) {
            loop.isProcessing.first { !it }
        } != null
        if (!done) {
            System.err.println("[seldaro-ai-agent] Repair turn timed out — cancelling.")
            // Stops the unfinished turn so it does not keep running after false.
            loop.cancel()
            return false
        }
        // Success needs both no error and no refusal.
        return loop.error.value == null && loop.lastRefusal.value == null
    }
}
