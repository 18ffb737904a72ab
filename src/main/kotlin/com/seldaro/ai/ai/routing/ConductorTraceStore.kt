/*
 * Keeps only the most recent routing trace in a state flow that observers read through last.
 * record replaces it, annotateLastRecall swaps only the recall fields through copy, and clear
 * resets it to null.
 */
package com.seldaro.ai.ai.routing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the latest [ConductorTrace], null until a routed send has been recorded. */
class ConductorTraceStore {
    private val _last = MutableStateFlow<ConductorTrace?>(null)
    val last: StateFlow<ConductorTrace?> = _last.asStateFlow()

    fun record(trace: ConductorTrace) {
        _last.value = trace
    }

    /** Adds the recall of the send to the latest trace; no-op without one. */
    fun annotateLastRecall(recalledTurns: Int, scope: String) {
        _last.value = _last.value?.copy(recalledTurns = recalledTurns, recallScope = scope)
    }

    fun clear() {
        _last.value = null
    }
}
