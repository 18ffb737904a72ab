/*
 * Serializable body for a predict call, with modelId written under the JSON key model_id.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PredictRequest(
    @SerialName("model_id")
    val modelId: String,
    val input: String,
    val config: GenerationConfig,
    val stream: Boolean,
)
