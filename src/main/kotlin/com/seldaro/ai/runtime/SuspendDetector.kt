package com.seldaro.ai.runtime

/**
 * Notices that the host slept: sampled every [tickMillis], a wall-clock gap longer than the tick
 * by more than [thresholdMillis] is reported to [onSuspended] with the time spent asleep.
 */
class SuspendDetector(
    private val nowMillis: () -> Long,
    private val tickMillis: Long,
    private val thresholdMillis: Long,
    private val onSuspended: (Long) -> Unit,
) {
    private var last: Long? = null

    /** Starts measuring from now. */
    fun reset() {
        last = nowMillis()
    }

    /** Takes one sample; the first one after [reset] or construction only sets the baseline. */
    fun check() {
        val now = nowMillis()
        val previous = last
        last = now
        if (previous == null) return
        val asleep = now - previous - tickMillis
        if (asleep > thresholdMillis) onSuspended(asleep)
    }
}
