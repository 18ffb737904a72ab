/*
 * Serializable settings record whose defaults are preferLocal true and an empty minCapabilities
 * list.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
data class ModelPreferences(
    val preferLocal: Boolean = true,
    val minCapabilities: List<String> = emptyList(),
)
