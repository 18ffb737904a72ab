/*
 * Serializable status-and-message wrapper; fields absent from the input decode to empty strings or
 * a null payload.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
internal data class SummaryEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: CommerceAgentSummary? = null,
)
