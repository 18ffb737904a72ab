/*
 * Exposes the clock's monotonic milliseconds as a no-argument function.
 */
package com.seldaro.ai.training.controller

internal class JobEngineWatchdogMonotonic(private val clock: TrainingClock) : () -> Long {
    override fun invoke(): Long = clock.monotonicMillis()
}
