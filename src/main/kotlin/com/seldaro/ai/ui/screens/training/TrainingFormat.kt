package com.seldaro.ai.ui.screens.training

import kotlin.time.Instant

/**
 * Human formatting for training-screen values.
 */
object TrainingFormat {

  /** Binary-units byte formatter: `1.4 GB`, `812.0 MB`, `123.0 KB`, `512 B`. */
  fun bytes(value: Long?): String {
    // Null and negative sizes both show an em dash.
    if (value == null || value < 0) return "\u2014"
    val kib = 1024.0
    val v = value.toDouble()
    return when {
      v >= kib * kib * kib -> "${tenths(v / (kib * kib * kib))} GB"
      v >= kib * kib -> "${tenths(v / (kib * kib))} MB"
      v >= kib -> "${tenths(v / kib)} KB"
      else -> "$value B"
    }
  }

  /**
   * Truncates toward zero rather than rounding: 1,500,000,000 bytes is 1.397 GiB, giving "1.3 GB".
   */
  private fun tenths(v: Double): String {
    val t = (v * 10).toLong()
    return "${t / 10}.${t % 10}"
  }

  /** A UTC, minute-precision timestamp from an epoch-millisecond instant. */
  fun time(epochMillis: Long?): String {
    // Zero and negative epochs show an em dash too.
    if (epochMillis == null || epochMillis <= 0) return "\u2014"
    val instant = Instant.fromEpochMilliseconds(epochMillis)
    // Strip fractional seconds and the 'Z' suffix, then drop the ":ss" part.
    return instant.toString().substringBefore('.').replace('T', ' ').removeSuffix("Z").dropLast(3)
  }

  /**
   * Hashes of 12 characters or fewer come back whole.
   */
  fun shortHash(hash: String?): String = hash?.take(12) ?: "\u2014"
}
