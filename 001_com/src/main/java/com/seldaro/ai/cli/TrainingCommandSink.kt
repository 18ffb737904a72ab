/*
 * Wraps an emitter as a suspending one-argument function, so streamed JSON goes straight to it.
 */
package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonElement

/** Forwards each streamed event to [RemoteBackend.Emitter.event]. */
internal class TrainingCommandSink(private val out: RemoteBackend.Emitter) :
    suspend (JsonElement) -> Unit {
    override suspend fun invoke(params: JsonElement) {
        out.event(params)
    }
}
