/*
 * Serializable error body carrying one error message string.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.Serializable

@Serializable
data class SidecarErrorResponse(
    val error: String,
)
