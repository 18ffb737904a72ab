/*
 * Holds the backoff settings and the outcome type for retrying an operation; RetryResult carries
 * either the value or the last error, each with the number of attempts made.
 */
package com.seldaro.ai.util

/** Backoff settings for the retry helpers in RetryPolicy.kt. */
data class RetryConfig(
    val maxAttempts: Int = 3,
    val initialDelayMs: Long = 1_000L,
    val maxDelayMs: Long = 30_000L,
    val multiplier: Double = 2.0,
    val jitterFactor: Double = 0.2,
    val retryOn: (Throwable) -> Boolean = ::isTransientError,
)

/** Outcome of [retryWithResult], with the number of attempts made. */
sealed class RetryResult<out T> {
    abstract val attempts: Int

    data class Success<T>(val value: T, override val attempts: Int) : RetryResult<T>()
    data class Failure(val error: Throwable, override val attempts: Int) : RetryResult<Nothing>()
}
