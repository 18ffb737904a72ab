package com.seldaro.ai.training.inference

/** Tunable sidecar timing and limits. */
data class SidecarConfig(
    val loadTimeoutMillis: Long = 600_000,
    val healthPollMillis: Long = 200,
    val stopGraceMillis: Long = 5_000,
    val backoffBaseMillis: Long = 1_000,
    val backoffMaxMillis: Long = 60_000,
    val inlineBackoffMaxMillis: Long = 2_000,
    val crashSettleMillis: Long = 2_000,
    /** Sidecar log size limit in bytes. */
    val maxLogBytes: Long = 32L * 1024 * 1024,
    /** Socket timeout for one request. */
    val requestSocketTimeoutMillis: Long = 600_000,
)
