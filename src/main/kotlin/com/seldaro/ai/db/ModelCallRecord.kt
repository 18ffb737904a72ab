/*
 * Immutable value for one call, with its creation time, source, token counts and local flag.
 */
package com.seldaro.ai.db

data class ModelCallRecord(
    val createdAt: Long,
    val source: String,
    val providerId: String,
    val modelId: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val isLocal: Boolean
)
