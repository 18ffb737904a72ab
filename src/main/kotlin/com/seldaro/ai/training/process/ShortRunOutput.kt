/*
 * Holds the captured result of a short command run, and derives success from its exit code,
 * timeout and spawn error.
 */
package com.seldaro.ai.training.process

/**
 * Captured output of a short-lived command run.
 */
data class ShortRunOutput(
    val exitCode: Int?,
    val stdout: String,
    val stdoutTruncated: Boolean,
    val stderrTail: String,
    val timedOut: Boolean,
    val durationMillis: Long,
    val pid: Long?,
    val spawnError: String? = null,
) {
    /**
     * A null exitCode also fails.
     */
    val succeeded: Boolean get() = exitCode == 0 && !timedOut && spawnError == null
}
