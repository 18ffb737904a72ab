/*
 * Request body listing artifacts, defaulting to gguf_q4_k_m when omitted, with an optional
 * free-form JSON verify object.
 */
package com.seldaro.ai.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class ConvertBody(
    val artifacts: List<String> = listOf("gguf_q4_k_m"),
    val verify: JsonObject? = null,
)
