package com.seldaro.ai.training.probe

import com.seldaro.ai.training.process.ShortRunOutput

/** Outcome of a read-only trainer CLI call. */
sealed interface VenvProbeOutcome<out T> {
  data class Ok<T>(val value: T, val output: ShortRunOutput) : VenvProbeOutcome<T>

  /**
   * A failure (spawn error, timeout, nonzero exit, garbled JSON). [message]
   * is ready to show; the process output rides along rather than being
   * swallowed.
   */
  data class Failed(val message: String, val output: ShortRunOutput?) : VenvProbeOutcome<Nothing> {
    /**
     * Only the last 4000 characters are kept. An absent or blank tail gives null.
     */
    val stderrTail: String?
      get() = output?.stderrTail?.takeLast(STDERR_TAIL_CHARS)?.takeUnless { it.isBlank() }
  }
}
