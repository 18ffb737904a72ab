/*
 * Serializable error payload; any field missing from the input falls back to its default when
 * decoded.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(
    val status: String = "",
    val code: String = "",
    val message: String = "",
)
