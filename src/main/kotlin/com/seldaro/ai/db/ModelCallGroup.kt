/*
 * Immutable value holding one model's call count, token totals and local flag.
 */
package com.seldaro.ai.db

data class ModelCallGroup(
    val modelId: String,
    val providerId: String,
    val isLocal: Boolean,
    val calls: Long,
    val inputTokens: Long,
    val outputTokens: Long
)
