package com.seldaro.ai.ai

/** Token counts a provider reports for one reply. */
data class TokenUsage(val inputTokens: Int, val outputTokens: Int)
