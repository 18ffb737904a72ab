/*
 * Carries a health-check reply decoded from JSON by kotlinx.serialization.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds the snake_case JSON keys to these camelCase properties.
 */
@Serializable data class EngineHealthResponse(val status: String, @SerialName("loaded_models") val loadedModels: List<String>, @SerialName("memory_usage_mb") val memoryUsageMB: Double)
