/*
 * Serializable request pairing a raw JSON dataset with its format string, plus optional model,
 * sequence-length and template settings.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Null defaults let decoding accept JSON that omits the optional snake_case keys.
 */
@Serializable
data class InspectDatasetRequest(
    val dataset: JsonObject,
    val format: String,
    @SerialName("base_model") val baseModel: JsonObject? = null,
    @SerialName("max_seq_len") val maxSeqLen: Int? = null,
    @SerialName("chat_template") val chatTemplate: JsonObject? = null,
)
