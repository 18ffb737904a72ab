/*
 * Holds one model's settings as a serializable data class; because every property has a default,
 * fields missing from decoded input take that default.
 */
package com.seldaro.ai.admin

import kotlinx.serialization.Serializable

@Serializable
data class UpsertGatewayModelRequest(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = "",
    val contextWindowTokens: Int = 0,
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
)
