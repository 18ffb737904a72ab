/*
 * Exception carrying a message plus an optional cause, which defaults to null.
 */
package com.seldaro.ai.engine

class EngineTimeoutException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
