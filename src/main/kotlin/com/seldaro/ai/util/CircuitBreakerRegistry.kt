/*
 * Keeps one breaker state per string key in a process-wide map and lets callers guard an operation
 * with it. Callers call checkAndAllow before the operation, which throws
 * CircuitBreakerOpenException while the breaker is open, then report the result with recordSuccess
 * or recordFailure. Failures move a breaker from closed to open. After the reset window, the next
 * check moves it to half-open. A success closes it and clears the count. All three methods are
 * synchronized on the object, so reading and replacing a key's state happen as one step.
 */
package com.seldaro.ai.util

object CircuitBreakerRegistry {

    private enum class BreakerStateEnum { CLOSED, OPEN, HALF_OPEN }

    private data class BreakerState(
        val state: BreakerStateEnum = BreakerStateEnum.CLOSED,
        val failureCount: Int = 0,
        val openedAtMs: Long = 0L,
        val maxFailures: Int = 3,
        val resetAfterMs: Long = 60_000L
    )

    /**
     * States are immutable copies; each transition replaces the map entry rather than mutating it.
     */
    private val registry: MutableMap<String, BreakerState> = mutableMapOf()

    // Throws while the breaker is open; moves it to half-open once the reset window has passed.
    @Synchronized
    fun checkAndAllow(key: String, maxFailures: Int, resetAfterMs: Long) {
        /**
         * maxFailures and resetAfterMs only apply when the key is first created; later calls with
         * different values keep the stored ones.
         */
        val s = registry.getOrPut(key) {
            BreakerState(maxFailures = maxFailures, resetAfterMs = resetAfterMs)
        }
        when (s.state) {
            BreakerStateEnum.CLOSED, BreakerStateEnum.HALF_OPEN -> return
            BreakerStateEnum.OPEN -> {
                val elapsed = getCurrentTimeMs() - s.openedAtMs
                // Example: resetAfterMs 60000 and opened 45000 ms ago throws with 15000 remaining;
                // at 60000 or more it becomes half-open and the call proceeds.
                if (elapsed >= s.resetAfterMs) {
                    registry[key] = s.copy(state = BreakerStateEnum.HALF_OPEN)
                    return
                }
                throw CircuitBreakerOpenException(key, s.resetAfterMs - elapsed)
            }
        }
    }

    @Synchronized
    fun recordSuccess(key: String) {
        // Unknown keys are ignored, so a success never creates an entry.
        val state = registry[key] ?: return
        registry[key] = state.copy(
            state = BreakerStateEnum.CLOSED,
            failureCount = 0,
            openedAtMs = 0L
        )
    }

    @Synchronized
    fun recordFailure(key: String, maxFailures: Int, resetAfterMs: Long) {
        val s = registry.getOrPut(key) {
            BreakerState(maxFailures = maxFailures, resetAfterMs = resetAfterMs)
        }
        val newCount = s.failureCount + 1
        // With maxFailures 3, the first two failures only count up and the third opens the
        // breaker. In half-open, any single failure reopens it and restarts the window.
        val shouldOpen = s.state == BreakerStateEnum.HALF_OPEN || newCount >= s.maxFailures

        registry[key] = if (shouldOpen) {
            s.copy(
                state = BreakerStateEnum.OPEN,
                failureCount = newCount,
                openedAtMs = getCurrentTimeMs()
            )
        } else {
            s.copy(failureCount = newCount)
        }
    }
}

/**
 * Single clock source for openedAtMs and elapsed-time checks.
 */
internal fun getCurrentTimeMs(): Long = System.currentTimeMillis()
