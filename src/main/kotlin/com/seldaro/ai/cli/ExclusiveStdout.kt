package com.seldaro.ai.cli

import java.io.PrintStream

/**
 * The one place allowed to decide who owns process stdout.
 *
 * A stream is [offer]ed once; the first [claim] takes it, and every later claim is refused with
 * null until the stream is offered again or [release]d.
 */
public object ExclusiveStdout {

  /** The stream being offered, or null until something offers it. */
  @Volatile private var available: PrintStream? = null

  /** Who took it, or null while it is still unowned. */
  @Volatile private var claimant: String? = null

  /**
   * Make [stream] available for the next claimant. Replaces any previously offered stream and
   * clears any existing claim.
   */
  public fun offer(stream: PrintStream) {
    available = stream
    // Clearing the claim lets a fresh offer be claimed even after an earlier owner.
    claimant = null
  }

  /**
   * Claim the stream for [by].
   *
   * Returns null if there is no stream to give, or if somebody already owns it — including a
   * repeat claim by the same party.
   */
  public fun claim(by: String): PrintStream? {
    // Checked before the claimant, so when nothing is offered no claim is recorded.
    val candidate = available ?: return null
    // A second claim by the same party is refused too, so each offer has one owner.
    if (claimant != null) return null
    claimant = by
    return candidate
  }

  /** Who currently owns the stream, if anyone. */
  public val owner: String?
    get() = claimant

  /** Forget the stream and any claim on it. */
  public fun release() {
    available = null
    claimant = null
  }
}
