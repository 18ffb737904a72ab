/*
 * One reclaimed engine process: its pid, command if known, reason and termination outcome.
 */
package com.seldaro.ai.engine

data class ReclaimedEngine(
    val pid: Long,
    val command: String?,
    val reason: String,
    val outcome: TerminateOutcome,
)
