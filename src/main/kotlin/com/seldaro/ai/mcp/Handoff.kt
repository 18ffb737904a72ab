package com.seldaro.ai.mcp

/**
 * One model-to-model hand-over between attached clients.
 */
data class Handoff(
    val id: String,
    val fromClient: String,
    val model: String,
    val summary: String,
    val createdAtMs: Long,
    val claimed: Boolean = false,
)
