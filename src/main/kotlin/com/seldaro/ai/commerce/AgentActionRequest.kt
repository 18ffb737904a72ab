/*
 * Holds one agent action request, with its target, amount, reason and creation time, as a record
 * that kotlinx.serialization can encode and decode.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any field and fills it with
 * an empty string, null or zero.
 */
@Serializable
data class AgentActionRequest(
    @SerialName("requestId")
    val requestId: String = "",
    @SerialName("action")
    val action: String = "",
    @SerialName("targetId")
    val targetId: String? = null,
    @SerialName("amountMinor")
    val amountMinor: Long = 0L,
    @SerialName("reason")
    val reason: String = "",
    @SerialName("agentId")
    val agentId: String = "",
    @SerialName("createdAt")
    val createdAt: String = "",
)
