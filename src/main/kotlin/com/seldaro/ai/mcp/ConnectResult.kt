package com.seldaro.ai.mcp

/**
 * Sealed, so a `when` over every subtype needs no else branch.
 */
sealed class ConnectResult {
    data class Success(
        val configPath: String,
        val restartHint: String,
        val diff: String,
    ) : ConnectResult()

    data class Failure(val reason: String) : ConnectResult()

    /** Connecting is not supported on this platform. */
    data object UnsupportedOnPlatform : ConnectResult()
}
