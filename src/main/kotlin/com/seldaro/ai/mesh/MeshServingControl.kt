package com.seldaro.ai.mesh

import kotlinx.coroutines.flow.StateFlow

/**
 * Turns serving on the AI Mesh on and off: while on, this device takes inference work from the
 * mesh and runs it on a local engine.
 */
interface MeshServingControl {
    /** Whether this device serves now: true once [enable] succeeded, false again after [disable]. */
    val serving: StateFlow<Boolean>

    /** Starts serving; throws when this device can't serve. */
    suspend fun enable()

    /** Stops serving. */
    fun disable()
}
