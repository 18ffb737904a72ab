package com.seldaro.ai.web

import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes calls and enforces a minimum interval between them.
 */
class RateLimiter(private val minIntervalMs: Long = 1_000) {
    private val mutex = Mutex()
    private val source = TimeSource.Monotonic
    private var lastMark: TimeSource.Monotonic.ValueTimeMark? = null

    /** Executes [block] after guaranteeing at least [minIntervalMs] since the last call. */
    suspend fun <T> gate(block: suspend () -> T): T = mutex.withLock {
        val mark = lastMark
        if (mark != null) {
            val elapsed = mark.elapsedNow().inWholeMilliseconds
            val wait = minIntervalMs - elapsed
            // The lock is held while waiting, so later callers queue. Example: 1000 ms minimum
            // with 300 ms elapsed waits 700 ms.
            if (wait > 0) delay(wait)
        }
        // Stamped in finally, after block ends, so the interval counts from the previous call's
        // completion, and a call that throws still counts.
        try {
            block()
        } finally {
            lastMark = source.markNow()
        }
    }
}
