/*
 * Holds one training job attempt row: process ids, resume source, ingest offset and exit outcome,
 * where only jobId, attempt, ingestOffset and startedAt are non-null.
 */
package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class Training_attempts(
  val jobId: String,
  val attempt: Long,
  val rootPid: Long?,
  val rootStartedAt: Long?,
  val workerPid: Long?,
  val resumedFrom: String?,
  val resumeFidelity: String?,
  val ingestOffset: Long,
  val exitCode: Long?,
  val exitSignal: Long?,
  val endState: String?,
  val startedAt: Long,
  val endedAt: Long?,
)
