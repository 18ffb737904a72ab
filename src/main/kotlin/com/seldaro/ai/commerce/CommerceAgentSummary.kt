package com.seldaro.ai.commerce

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Business summary over a time window. Money amounts are in minor units.
 */
@Serializable data class CommerceAgentSummary(
    @SerialName("window") val window: String = "",
    @SerialName("fromMillis") val fromMillis: Long = 0,
    @SerialName("toMillis") val toMillis: Long = 0,
    @SerialName("ordersHandled") val ordersHandled: Long = 0,
    @SerialName("actionsExecuted") val actionsExecuted: Long = 0,
    @SerialName("actionsPending") val actionsPending: Long = 0,
    @SerialName("actionsApproved") val actionsApproved: Long = 0,
    @SerialName("actionsRejected") val actionsRejected: Long = 0,
    @SerialName("actionsBlocked") val actionsBlocked: Long = 0,
    @SerialName("autoMovedMinor") val autoMovedMinor: Long = 0,
    @SerialName("heldForApprovalMinor") val heldForApprovalMinor: Long = 0,
    @SerialName("estMinutesSaved") val estMinutesSaved: Long = 0,
    @SerialName("byAction") val byAction: List<SummaryActionBucket> = emptyList(),
    @SerialName("prevWindowComparison") val prevWindowComparison: PrevWindowComparison? = null,
)
