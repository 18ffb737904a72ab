/*
 * Serializable wrapper that pairs status and message strings with an optional entitlement summary,
 * which stays null when absent.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

@Serializable
internal data class EntitlementSummaryEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: EntitlementSummary? = null,
)
