package com.seldaro.ai.engine.inference

import com.seldaro.ai.llama.LlamaEngine
import kotlinx.coroutines.flow.StateFlow

/**
 * Picks between in-process + sidecar implementations.
 *
 *  - `route(modelId)` decides the route for a request.
 *  - `engineFor(modelId)` returns the [LlamaEngine] instance
 *    for the chosen route.
 */
interface InferenceRouter {
    /** Pick the route the next inference call should take. */
    suspend fun route(modelId: String): RouteDecision

    /** Return the [LlamaEngine] instance for the route chosen for [modelId]. */
    suspend fun engineFor(modelId: String): LlamaEngine

    /** Tear down whichever implementation is currently loaded. */
    suspend fun unloadAll()

    /** Currently-loaded model id. */
    val loadedModelId: StateFlow<String?>

    /** Byte size of the currently-loaded model. */
    val loadedModelBytes: StateFlow<Long>

    /**
     * Try to free room for [bytesNeeded] more bytes; returns whether
     * there is room.
     */
    suspend fun unloadForBudget(bytesNeeded: Long): Boolean
}
