package com.seldaro.ai.training.runtime

/**
 * Timeouts (ms) for each external llama step, with built-in defaults.
 */
data class LlamaTimeouts(
    val versionMillis: Long = 30_000L,
    val listDevicesMillis: Long = 60_000L,
    val configureMillis: Long = 600_000L,
    val buildMillis: Long = 7_200_000L,
    val quarantineMillis: Long = 60_000L,
)
