/*
 * Adapts a LocalApiServer into a suspend function value; invoking it delegates directly to
 * engineModelsOrNull.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineModelsResponse

/**
 * Bound reference to [LocalApiServer.engineModelsOrNull].
 */
internal class EngineModelsOrNullTarget(
    private val receiver: LocalApiServer,
) : suspend () -> EngineModelsResponse? {
    override suspend fun invoke() = receiver.engineModelsOrNull()
}
