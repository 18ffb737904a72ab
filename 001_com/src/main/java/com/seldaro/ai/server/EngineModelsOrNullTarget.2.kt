package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineModelsResponse

// Suspend reference bound to a server's engineModelsOrNull.
internal class EngineModelsOrNullTarget(private val server: LocalApiServer) {
    /**
     * A null result is what respondModels treats as no engine.
     */
    suspend operator fun invoke(): EngineModelsResponse? = server.engineModelsOrNull()
}
