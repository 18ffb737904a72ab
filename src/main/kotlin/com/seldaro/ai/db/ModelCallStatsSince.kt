/*
 * Same totals as ModelCallStats, but only totalCalls is non-null; the other three may be null.
 */
package com.seldaro.ai.db

data class ModelCallStatsSince(
    val totalCalls: Long,
    val localCalls: Long?,
    val totalInputTokens: Long?,
    val totalOutputTokens: Long?
)
