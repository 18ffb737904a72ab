package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/** Envelope carrying agent action rows in `payload`, with an optional next cursor. */
@Serializable
internal data class ActivityEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<AgentActionRecord> = emptyList(),
    val nextCursor: String? = null,
)
