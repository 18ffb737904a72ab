/*
 * Wraps a returns list with status and message; every field has a default.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class ReturnsEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: ReturnsListPayload = ReturnsListPayload(),
)
