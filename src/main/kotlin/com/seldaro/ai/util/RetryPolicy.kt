/*
 * Retries suspending blocks with capped, jittered exponential backoff, sorts failures by lowercase
 * substrings of their messages, and runs calls behind a keyed circuit breaker. The three retry
 * loops share one shape: run the block with a 0-based attempt index, ask config.retryOn on
 * failure, stop on the final attempt, otherwise report to onRetry and suspend for the chosen
 * delay. They differ in outcome: rethrowing, preferring a per-error delay, or wrapping the result
 * in RetryResult with an attempt count. withCircuitBreaker consults CircuitBreakerRegistry before
 * the block and reports its outcome afterward under the same key.
 */
package com.seldaro.ai.util

import kotlinx.coroutines.delay
import kotlin.math.pow
import kotlin.random.Random

/**
 * Patterns that indicate a transient (retryable) failure.
 */
fun isTransientError(e: Throwable): Boolean {
    // A null message becomes empty and matches nothing, so it counts as not transient; matching is
    // by substring, so "500" anywhere in the text matches.
    val msg = e.message?.lowercase() ?: ""
    return msg.contains("timeout") ||
        msg.contains("timed out") ||
        msg.contains("connection refused") ||
        msg.contains("connection reset") ||
        msg.contains("network") ||
        msg.contains("socket") ||
        msg.contains("temporarily unavailable") ||
        msg.contains("503") ||
        msg.contains("502") ||
        msg.contains("429") ||
        msg.contains("500")
}

fun isRateLimitError(e: Throwable): Boolean {
    val msg = e.message?.lowercase() ?: ""
    // "429" also satisfies isTransientError, so a rate-limit error is both transient and
    // rate-limited.
    return msg.contains("429") || msg.contains("rate limit") || msg.contains("too many requests")
}

fun isAuthError(e: Throwable): Boolean {
    val msg = e.message?.lowercase() ?: ""
    return msg.contains("401") || msg.contains("403") || msg.contains("unauthorized") || msg.contains("forbidden")
}

/**
 * Retry with exponential backoff.
 */
suspend fun <T> retryWithBackoff(
    config: RetryConfig = RetryConfig(),
    onRetry: ((attempt: Int, error: Throwable, delayMs: Long) -> Unit)? = null,
    block: suspend (attempt: Int) -> T,
): T {
    var lastError: Throwable? = null
    for (attempt in 0 until config.maxAttempts) {
        try {
            return block(attempt)
        } catch (err: Throwable) {
            lastError = err
            // Non-retryable errors and the final attempt's error propagate unchanged, and the
            // final attempt never waits.
            if (!config.retryOn(err) || attempt == config.maxAttempts - 1) throw err
            val delayMs = computeDelay(config, attempt)
            // attempt + 1 is the number of attempts made so far.
            onRetry?.invoke(attempt + 1, err, delayMs)
            delay(delayMs)
        }
    }
    // Reached only when maxAttempts is below 1, since the loop body never runs and lastError stays
    // null.
    throw lastError ?: IllegalStateException("Retry failed with no error recorded")
}

/**
 * Retry with Retry-After support: a delay reported for the error wins over the computed backoff.
 */
suspend fun <T> retryWithBackoffAndRetryAfter(
    config: RetryConfig = RetryConfig(),
    getRetryAfterMs: (Throwable) -> Long? = { null },
    onRetry: ((attempt: Int, error: Throwable, delayMs: Long) -> Unit)? = null,
    block: suspend (attempt: Int) -> T,
): T {
    var lastError: Throwable? = null
    for (attempt in 0 until config.maxAttempts) {
        try {
            return block(attempt)
        } catch (err: Throwable) {
            lastError = err
            if (!config.retryOn(err) || attempt == config.maxAttempts - 1) throw err
            val retryAfter = getRetryAfterMs(err)
            // A reported delay is clamped to 0..maxDelayMs without jitter, e.g. 90000 with a 30000
            // cap waits 30000; null falls back to computed backoff.
            val delayMs = retryAfter?.coerceIn(0, config.maxDelayMs) ?: computeDelay(config, attempt)
            onRetry?.invoke(attempt + 1, err, delayMs)
            delay(delayMs)
        }
    }
    throw lastError ?: IllegalStateException("Retry failed with no error recorded")
}

suspend fun <T> retryWithResult(
    config: RetryConfig = RetryConfig(),
    onRetry: ((attempt: Int, error: Throwable, delayMs: Long) -> Unit)? = null,
    block: suspend (attempt: Int) -> T,
): RetryResult<T> {
    var lastError: Throwable? = null
    var attempts = 0
    for (attempt in 0 until config.maxAttempts) {
        // Counting before the call makes both results report a 1-based total including the current
        // attempt.
        attempts = attempt + 1
        try {
            val value = block(attempt)
            return RetryResult.Success(value, attempts)
        } catch (err: Throwable) {
            lastError = err
            if (!config.retryOn(err) || attempt == config.maxAttempts - 1) {
                return RetryResult.Failure(err, attempts)
            }
            val delayMs = computeDelay(config, attempt)
            onRetry?.invoke(attempt + 1, err, delayMs)
            delay(delayMs)
        }
    }
    // attempts is still 0 here, because this line runs only when the loop never ran.
    return RetryResult.Failure(lastError ?: IllegalStateException("Retry failed with no error recorded"), attempts)
}

// ─── Circuit Breaker ──────────────────────────────────────────────────────

/**
 * Run a block with a simple circuit breaker.
 */
suspend fun <T> withCircuitBreaker(
    key: String = "default",
    maxFailures: Int = 3,
    resetAfterMs: Long = 60_000L,
    block: suspend () -> T,
): T {
    // Callers passing the same key share the registry's state for it.
    CircuitBreakerRegistry.checkAndAllow(key, maxFailures, resetAfterMs)
    try {
        val result = block()
        CircuitBreakerRegistry.recordSuccess(key)
        return result
    } catch (err: Throwable) {
        // Every Throwable is recorded as a failure, cancellation included, then rethrown as is.
        CircuitBreakerRegistry.recordFailure(key, maxFailures, resetAfterMs)
        throw err
    }
}

/**
 * Exponential backoff delay for the given attempt, capped at maxDelayMs and spread by jitter.
 */
fun computeDelay(config: RetryConfig, attempt: Int): Long {
    // A zero cap disables waiting entirely, jitter included.
    if (config.maxDelayMs == 0L) return 0L
    // With initialDelayMs 1000, multiplier 2 and attempt 3, base is 8000; a 5000 cap gives 5000,
    // and jitterFactor 0.1 spreads it to about 4500..5500, floored at 0.
    val base = (config.initialDelayMs * config.multiplier.pow(attempt.toDouble())).toLong()
    val capped = base.coerceAtMost(config.maxDelayMs)
    val jitter = (capped * config.jitterFactor * (Random.nextDouble() * 2 - 1)).toLong()
    return (capped + jitter).coerceAtLeast(0)
}
