/*
 * Holds summary values ready to show, with a nullable trend label; as a data class it compares by
 * value.
 */
package com.seldaro.ai.commerce

data class SummaryDisplay(
    val ordersHandled: Long,
    val actionsPending: Long,
    val autoMovedMinor: Long,
    val heldForApprovalMinor: Long,
    val estHoursSavedLabel: String,
    val isEmpty: Boolean,
    val heroSentence: String,
    val trendLabel: String?,
    val trendIsUp: Boolean,
)
