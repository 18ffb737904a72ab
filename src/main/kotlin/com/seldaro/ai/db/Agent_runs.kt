/*
 * Holds one stored agent run row: its prompt, model, status, token counts, cost and transcript.
 */
package com.seldaro.ai.db

/**
 * Only completedAt, the two transcript fields and the two agent fields are nullable, so every
 * other column must be set.
 */
data class Agent_runs(
  val id: String,
  val title: String,
  val prompt: String,
  val model: String,
  val providerId: String,
  val status: String,
  val source: String,
  val startedAt: Long,
  val completedAt: Long?,
  val inputTokens: Long,
  val outputTokens: Long,
  val costMicros: Long,
  val transcriptJson: String?,
  val transcriptPath: String?,
  val editCount: Long,
  val agentId: String?,
  val agentVersion: String?,
)
