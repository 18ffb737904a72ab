/*
 * Suspends until the engine's wake channel yields one value, then consumes that value.
 */
package com.seldaro.ai.training.controller

internal class JobEngineWakeLoop(private val engine: JobEngine) {
    suspend fun execute() {
        engine.wake.receive()
    }
}
