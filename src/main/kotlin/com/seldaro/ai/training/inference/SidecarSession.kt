/*
 * Holds the details of one running llama-server sidecar: its model, address, key, process and log
 * file, plus the GPU layers, context size and backend it was started with.
 */
package com.seldaro.ai.training.inference

import com.seldaro.ai.training.process.ManagedProcess
import java.io.File
import kotlin.jvm.Volatile

/** A running llama-server sidecar. */
class SidecarSession(
    val model: SidecarModel,
    val baseUrl: String,
    internal val apiKey: String,
    val pid: Long,
    val gpuLayers: Int,
    val contextTokens: Int?,
    val offloadedLayers: Pair<Int, Int>?,
    val backend: String,
    val buildInfo: String?,
    val logFile: File,
    internal val process: ManagedProcess,
    internal val failureKey: String,
    internal val startedAtMillis: Long,
) {
    /** "llama-server/<backend>". */
    val backendLabel: String
        get() = "llama-server/$backend"

    /** Set while the session is being stopped. */
    @Volatile internal var stopping = false

    /**
     * Liveness is read from the managed process on each call, and the stopping flag is not
     * consulted.
     */
    fun isAlive(): Boolean = process.isAlive
}
