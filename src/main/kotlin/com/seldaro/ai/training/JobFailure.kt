/*
 * Holds a serializable failure record: code, message, and retry and resume flags.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Callers must give code, message and retryable; the others default to false or null.
 */
@Serializable data class JobFailure(
  val code: String,
  val message: String,
  val retryable: Boolean,
  val resumable: Boolean = false,
  val hint: String? = null,
  val checkpoint: String? = null,
)
