package com.seldaro.ai.indexer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the local index has been reconciled against disk in this process.
 *
 * [state] starts at [State.UNVERIFIED] and is held in memory only; [markReconciling],
 * [markFresh] and [markFailed] move it through a catch-up scan, and [reset] returns it to
 * [State.UNVERIFIED].
 */
class IndexStalenessRegistry {
    enum class State { UNVERIFIED, RECONCILING, FRESH, FAILED }

    /**
     * No transition is checked, so any mark call is accepted from any state.
     */
    private val _state = MutableStateFlow(State.UNVERIFIED)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _lastReconciledAtMs = MutableStateFlow<Long?>(null)

    /** Wall-clock ms of the most recent successful ([markFresh]) reconciliation, or `null`. */
    val lastReconciledAtMs: StateFlow<Long?> = _lastReconciledAtMs.asStateFlow()

    /**
     * Neither this nor markFailed clears lastReconciledAtMs, so an earlier success time outlives a
     * later failure.
     */
    fun markReconciling() {
        _state.value = State.RECONCILING
    }

    /** A catch-up scan completed successfully at [atMs] (`System.currentTimeMillis()`-style). */
    fun markFresh(atMs: Long) {
        _state.value = State.FRESH
        _lastReconciledAtMs.value = atMs
    }

    fun markFailed() {
        _state.value = State.FAILED
    }

    /** Back to [State.UNVERIFIED]. */
    fun reset() {
        _state.value = State.UNVERIFIED
        _lastReconciledAtMs.value = null
    }

    /**
     * This is the default registry that IndexStalenessNotice reads.
     */
    companion object {
        /** Process-wide instance. */
        val shared = IndexStalenessRegistry()
    }
}
