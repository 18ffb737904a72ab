package com.seldaro.ai.mesh

/**
 * Turns serving on the AI Mesh on and off: while on, this device takes inference work from the
 * mesh and runs it on a local engine.
 */
interface MeshServingControl {
    /** Starts serving; throws when this device can't serve. */
    suspend fun enable()

    /** Stops serving. */
    fun disable()
}
