/*
 * Serializable record of one token; the JSON keys token_id and request_id map onto the tokenId and
 * requestId properties.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineToken(
    val text: String,
    @SerialName("token_id") val tokenId: Int,
    @SerialName("request_id") val requestId: String,
)
