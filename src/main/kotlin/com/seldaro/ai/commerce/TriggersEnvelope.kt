/*
 * Holds a status, a message and a list of agent triggers for serialization.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
internal data class TriggersEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<AgentTrigger> = emptyList(),
)
