package com.seldaro.ai.ui.screens.training

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Singleton flow that carries one pending [TrainingRequest] at a time. Cleared after
 * consumption — set again for subsequent jumps.
 */
object TrainingRequests {
    private val pending = MutableStateFlow<TrainingRequest?>(null)
    val current: StateFlow<TrainingRequest?> = pending.asStateFlow()

    /**
     * Only one request is held, so posting before the previous one is consumed replaces it.
     */
    fun post(request: TrainingRequest) { pending.value = request }

    /** Reads and clears the pending request atomically. Returns null when nothing is queued. */
    fun consume(): TrainingRequest? {
        // `getAndUpdate` returns the OLD value and writes the new one atomically; we want to
        // clear what we just read so a second consumer doesn't pick up the same event.
        return pending.getAndUpdate { null }
    }

    /** Conditional read — clears and returns the pending request only if [accept] approves it,
     *  otherwise leaves it in place and returns null. */
    fun consumeIf(accept: (TrainingRequest) -> Boolean): TrainingRequest? {
        var taken: TrainingRequest? = null
        pending.getAndUpdate { current ->
            if (current != null && accept(current)) {
                taken = current
                null
            } else {
                // getAndUpdate may rerun this lambda when another thread changes the value, so
                // taken is reset on every attempt and reflects only the last one; accept can be
                // called more than once.
                taken = null
                current
            }
        }
        return taken
    }
}
