/*
 * Outcome of one process run, with flags for a timeout and for truncated output.
 */
package com.seldaro.ai.platform

data class ProcessResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
    val timedOut: Boolean = false,
    val truncated: Boolean = false
)
