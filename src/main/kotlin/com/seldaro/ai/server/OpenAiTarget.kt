package com.seldaro.ai.server

import com.seldaro.ai.engine.registry.LocalModelRecord

/**
 * Routing decision for an OpenAI-compatible request's `model` field.
 */
sealed interface OpenAiTarget {
    /** Serve the registry record's model. */
    data class Registry(val record: LocalModelRecord) : OpenAiTarget

    /** Serve the model currently loaded in the engine, whatever it is. */
    data class Engine(val modelId: String) : OpenAiTarget

    /** Neither the registry nor the loaded engine model matches. */
    data class Unknown(val requested: String) : OpenAiTarget
}
