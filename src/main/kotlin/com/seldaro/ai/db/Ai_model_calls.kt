/*
 * Holds one logged model call row and its token counts.
 */
package com.seldaro.ai.db

/**
 * isLocal is a Long column here, not a Boolean.
 */
data class Ai_model_calls(
  val id: Long,
  val createdAt: Long,
  val source: String,
  val providerId: String,
  val modelId: String,
  val inputTokens: Long,
  val outputTokens: Long,
  val isLocal: Long,
)
