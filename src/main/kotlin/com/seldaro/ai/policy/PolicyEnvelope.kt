package com.seldaro.ai.policy

import com.seldaro.core.feature.aigateway.model.AiOrgPolicy
import kotlinx.serialization.Serializable

/**
 * Typed mirror of the gateway's `PolicyEnvelope` response wrapper:
 * a `status`, a `message` and an optional policy `payload`.
 */
@Serializable
internal data class PolicyEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: AiOrgPolicy? = null,
)
