/*
 * Carries a failure message, whether a retry may succeed, and an optional cause.
 */
package com.seldaro.ai.engine

data class EngineStartFailure(
    val message: String,
    val retryable: Boolean,
    val cause: Throwable? = null,
)
