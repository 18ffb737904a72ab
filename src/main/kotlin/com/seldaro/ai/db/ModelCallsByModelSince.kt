/*
 * Per-model call and token totals where isLocal is a Long, not the Boolean that ModelCallGroup
 * uses.
 */
package com.seldaro.ai.db

data class ModelCallsByModelSince(
    val modelId: String,
    val providerId: String,
    val isLocal: Long,
    val calls: Long,
    val inputTokens: Long,
    val outputTokens: Long
)
