/*
 * Decodable usage response with status, message, grouping key and OrgUsageRow rows.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding still works when any key is absent.
 */
@Serializable
internal data class UsageEnvelope(
    val status: String = "",
    val message: String = "",
    val groupBy: String = "",
    val payload: List<OrgUsageRow> = emptyList(),
)
