package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

/** One usage row. Zero defaults so a partial row still decodes. */
@Serializable
data class OrgUsageRow(
    val key: String = "",
    val requests: Long = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val costMicros: Long = 0,
)
