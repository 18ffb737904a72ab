/*
 * Serializable envelope carrying a status, a message and an optional CommerceAgentPolicy payload.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
internal data class PolicyEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: CommerceAgentPolicy? = null
)
