package com.seldaro.ai.training.controller

import com.seldaro.ai.training.process.ProcessTimestamps
import java.time.Instant

/** Formats "now" from a [TrainingClock] with [ProcessTimestamps]. */
object ProcessTimestampsFormat {
    /**
     * The injected clock is used instead of system time, so tests control the output.
     */
    fun now(clock: TrainingClock): String =
        ProcessTimestamps.format(Instant.ofEpochMilli(clock.nowMillis()))
}
