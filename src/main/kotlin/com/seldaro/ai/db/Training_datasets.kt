/*
 * Holds one dataset row: content hash, file path, size, row count and origin; formatGuess and
 * parentIds may be null.
 */
package com.seldaro.ai.db

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class Training_datasets(
  val id: String,
  val sha256: String,
  val path: String,
  val sourceName: String,
  val formatGuess: String?,
  val rows: Long,
  val sizeBytes: Long,
  val origin: String,
  val parentIds: String?,
  val createdAt: Long,
)
