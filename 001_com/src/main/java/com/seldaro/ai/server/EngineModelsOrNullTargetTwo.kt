/*
 * Wraps a LocalApiServer as a no-argument suspend function whose every invocation returns its
 * engineModelsOrNull result unchanged.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineModelsResponse

/**
 * Bound reference to [LocalApiServer.engineModelsOrNull] — see
 * [EngineModelsOrNullTarget].
 */
internal class EngineModelsOrNullTargetTwo(
    private val receiver: LocalApiServer,
) : suspend () -> EngineModelsResponse? {
    override suspend fun invoke() = receiver.engineModelsOrNull()
}
