/*
 * Immutable totals of calls, local calls, and input and output tokens.
 */
package com.seldaro.ai.db

data class ModelCallStats(
    val totalCalls: Long,
    val localCalls: Long,
    val totalInputTokens: Long,
    val totalOutputTokens: Long
)
