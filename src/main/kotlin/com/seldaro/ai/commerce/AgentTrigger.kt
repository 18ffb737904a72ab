package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/** An automation the gateway runs for the store: "on [event], run [agentId]", switched by [enabled]. */
@Serializable
data class AgentTrigger(
    val id: String = "",
    val event: String = "",
    val agentId: String = "",
    val enabled: Boolean = false,
)
