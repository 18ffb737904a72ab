package com.seldaro.ai.mcp

/**
 * Push event sent to a client.
 */
data class PushEvent(
    val client: String,
    val payload: String,
    val sentAtMs: Long
)
