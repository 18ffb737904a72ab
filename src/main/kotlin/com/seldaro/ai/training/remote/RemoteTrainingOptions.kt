package com.seldaro.ai.training.remote

/** Tuning options for the remote controller. */
public data class RemoteTrainingOptions(
    /** Fixed reconnect delay (ms), or null. */
    val reconnectDelayMillis: Long? = null,
    /** Max reconnect delay (ms). */
    val maxReconnectDelayMillis: Long = 30_000L,
    val maxConsecutiveFailures: Int = 8,
    val requestTimeoutMillis: Long = 60_000L,
    val validateTimeoutMillis: Long = 120_000L,
    val inspectTimeoutMillis: Long = 5 * 60_000L + 30_000L,
    val uploadHashBufferLimitBytes: Long = 64L * 1024L * 1024L,
)
