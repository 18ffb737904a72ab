/*
 * Holds an API error's status, code and message as strings.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

/**
 * Empty defaults let decoding succeed when any field is absent.
 */
@Serializable
data class ApiErrorEnvelope(
    val status: String = "",
    val code: String = "",
    val message: String = "",
)
