package com.seldaro.ai.training.controller

/**
 * The training controller's time source, replaceable so timer paths can be made
 * deterministic in tests.
 */
interface TrainingClock {
  /** Wall clock, ms since epoch. */
  fun nowMillis(): Long

  /** Monotonic ms. */
  fun monotonicMillis(): Long

  companion object {
    val SYSTEM: TrainingClock = object : TrainingClock {
      override fun nowMillis(): Long = System.currentTimeMillis()
      // Origin is arbitrary; only differences between readings mean anything. Unlike wall time, it
      // never jumps when the system clock changes.
      override fun monotonicMillis(): Long = System.nanoTime() / 1_000_000
    }
  }
}
