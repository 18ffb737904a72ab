/*
 * Serializable envelope holding a status, a message and agent action requests, each defaulting to
 * empty.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalsEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<AgentActionRequest> = emptyList(),
)
