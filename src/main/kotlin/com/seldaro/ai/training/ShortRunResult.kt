/*
 * Records one run's exit code, captured output, timeout flag and duration.
 */
package com.seldaro.ai.training

data class ShortRunResult(
    val exitCode: Int?,
    val stdout: String,
    val stderrTail: String,
    val timedOut: Boolean,
    val durationMillis: Long,
) {
    /**
     * False for a null or nonzero exit code, and false whenever the run timed out, even if the
     * exit code is 0.
     */
    val ok: Boolean get() = exitCode == 0 && !timedOut
}
