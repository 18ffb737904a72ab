/*
 * Records one file's verification outcome, its start time and its duration in milliseconds;
 * language may be null.
 */
package com.seldaro.ai.agent

import kotlin.time.Instant

data class VerifyResult(
    val filePath: String,
    val language: VerifierLanguage?,
    val outcome: VerifyOutcome,
    val startedAt: Instant,
    val durationMs: Long,
)
