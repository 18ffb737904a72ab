package com.seldaro.ai.db

/**
 * Thrown from [DatabaseDriverFactory.createDriver] when opening or initialising the
 * desktop SQLite database fails.
 */
class DatabaseInitException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
