package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A suggested automation: "on [event], run [agentId]". */
@Serializable
data class SuggestedTrigger(
    @SerialName("event") val event: String = "",
    @SerialName("agentId") val agentId: String = "",
)
