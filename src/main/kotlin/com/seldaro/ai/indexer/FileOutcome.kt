/*
 * Sealed set of three outcomes: indexed, skipped with a SkipReason, or failed with an optional
 * cause text.
 */
package com.seldaro.ai.indexer

sealed interface FileOutcome {
  data object Indexed : FileOutcome
  data class Skipped(val reason: SkipReason) : FileOutcome
  data class Failed(val cause: String?) : FileOutcome
}
