/*
 * Describes a model conversion request serialized as JSON; omitted artifacts default to one entry,
 * and omitted verify to null.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ConvertModelRequest(
    @SerialName("model_id") val modelId: String,
    val artifacts: List<String> = listOf("gguf_q4_k_m"),
    val verify: JsonObject? = null
)
