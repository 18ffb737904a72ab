package com.seldaro.ai.platform

/**
 * Controls for stopping and restarting all servers.
 *
 * The [supportsRestart] flag tells callers whether this platform can
 * restart the servers via [restartAll].
 */
interface ServerControl {
    /**
     * Check this before calling restartAll.
     */
    val supportsRestart: Boolean
    suspend fun stopAll()
    suspend fun restartAll()
}
