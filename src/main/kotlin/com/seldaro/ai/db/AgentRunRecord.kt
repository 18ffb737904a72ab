/*
 * Carries one agent run's prompt, model, status, timing, token usage, cost and transcript as one
 * value.
 */
package com.seldaro.ai.db

/**
 * Fields after startedAt are optional: counters default to zero, the others to null.
 */
data class AgentRunRecord(
    val id: String,
    val title: String,
    val prompt: String,
    val model: String,
    val providerId: String,
    val status: String,
    val source: String,
    val startedAt: Long,
    val completedAt: Long? = null,
    val inputTokens: Long = 0L,
    val outputTokens: Long = 0L,
    val costMicros: Long = 0L,
    val transcriptJson: String? = null,
    val transcriptPath: String? = null,
    val editCount: Long = 0L,
    val agentId: String? = null,
    val agentVersion: String? = null
)
