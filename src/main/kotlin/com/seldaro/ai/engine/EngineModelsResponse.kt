/*
 * Serializable payload listing available model entries and loaded models as strings.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class EngineModelsResponse(
    val available: List<EngineModelInfo>,
    val loaded: List<String>
)
