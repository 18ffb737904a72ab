package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the live token/cost telemetry for the current chat session:
 *  - tokens used by the session
 *  - estimated output tokens of the current streaming turn
 *  - estimated USD cost of the current streaming turn (0.0 and flagged unpriced when the
 *    model has no pricing)
 *  - session start timestamp
 */
class TurnCostTracker {

    private val _sessionTokensUsed = MutableStateFlow(0)
    val sessionTokensUsed: StateFlow<Int> = _sessionTokensUsed.asStateFlow()

    private val _streamingTokens = MutableStateFlow(0)
    val streamingTokens: StateFlow<Int> = _streamingTokens.asStateFlow()

    private val _streamingCostUsd = MutableStateFlow(0.0)
    val streamingCostUsd: StateFlow<Double> = _streamingCostUsd.asStateFlow()

    /**
     * True when the active streaming turn's model has no published pricing. Cleared by
     * resetStreaming().
     */
    private val _streamingCostUnpriced = MutableStateFlow(false)
    val streamingCostUnpriced: StateFlow<Boolean> = _streamingCostUnpriced.asStateFlow()

    /** Wall-clock timestamp the current session was started. */
    private val _sessionStartedAt = MutableStateFlow<Instant?>(null)
    val sessionStartedAt: StateFlow<Instant?> = _sessionStartedAt.asStateFlow()

    /** Cached input-token count, replayed against each streaming snapshot to compute a
     *  running cost estimate. */
    var lastInputTokens: Int = 0
        private set

    fun setInputTokens(tokens: Int) { lastInputTokens = tokens }

    /** Set the session start timestamp if it hasn't been set yet. */
    fun markStartedIfUnset() {
        // Nothing here clears the start time, so only the first call records it.
        if (_sessionStartedAt.value == null) {
            _sessionStartedAt.value = Clock.System.now()
        }
    }

    /**
     * Overwrites with a total; it is not an increment.
     */
    fun setSessionTokens(tokens: Int) { _sessionTokensUsed.value = tokens }

    /** Recompute the streaming token + cost meter from the accumulated assistant text. */
    fun updateStreaming(text: String, model: String) {
        // Output tokens grow as text accumulates; we charge the previously-known input + the
        // updated output so the user sees the assistant's spending in real time. This is a
        // rough estimate.
        val outTokens = TokenEstimator.estimate(text, model)
        // Overwrites rather than adds, since text is the whole reply so far and is re-estimated on
        // each update.
        _streamingTokens.value = outTokens
        // Uses whatever setInputTokens last stored; no reset clears it.
        val cost = ModelRegistry.estimateCost(model, lastInputTokens, outTokens)
        // Write the flag before the cost so a 0.0 cost reads as unpriced, not free.
        _streamingCostUnpriced.value = (cost == null)
        _streamingCostUsd.value = cost ?: 0.0
    }

    fun resetStreaming() {
        _streamingTokens.value = 0
        _streamingCostUsd.value = 0.0
        _streamingCostUnpriced.value = false
    }

    fun resetSessionTokens() { _sessionTokensUsed.value = 0 }

    /**
     * Leaves sessionStartedAt and lastInputTokens as they were.
     */
    fun resetForNewSession() {
        _sessionTokensUsed.value = 0
        resetStreaming()
    }
}
