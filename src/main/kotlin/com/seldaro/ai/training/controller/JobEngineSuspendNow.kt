/*
 * Exposes the clock's wall-clock milliseconds as a no-argument function.
 */
package com.seldaro.ai.training.controller

internal class JobEngineSuspendNow(private val clock: TrainingClock) : () -> Long {
    override fun invoke(): Long = clock.nowMillis()
}
