/*
 * Holds one agent action record as a serializable data class: the action, its target, a Long
 * amount, the decision, the approver, whether it is reversible, the result, the agent and a
 * creation timestamp string.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key yields an empty string, null,
 * zero or false instead of failing.
 */
@Serializable
data class AgentActionRecord(
    @SerialName("id")
    val id: String = "",
    @SerialName("action")
    val action: String = "",
    @SerialName("targetId")
    val targetId: String? = null,
    @SerialName("amountMinor")
    val amountMinor: Long = 0,
    @SerialName("decision")
    val decision: String = "",
    @SerialName("approvedByUserId")
    val approvedByUserId: String? = null,
    @SerialName("reversible")
    val reversible: Boolean = false,
    @SerialName("result")
    val result: String = "",
    @SerialName("agentId")
    val agentId: String? = null,
    @SerialName("createdAt")
    val createdAt: String = "",
)
