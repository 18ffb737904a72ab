package com.seldaro.ai.training.runtime

/**
 * Per-step deadlines, all finite.
 */
data class ProvisionTimeouts(
    val uvVersionMillis: Long = 30_000L,
    val pythonInstallMillis: Long = 20 * 60_000L,
    val pythonFindMillis: Long = 60_000L,
    val venvMillis: Long = 5 * 60_000L,
    val syncMillis: Long = 3 * 60 * 60_000L,
    val assertMillis: Long = 3 * 60_000L,
    val importCheckMillis: Long = 3 * 60_000L,
    /** Optional probe deadline; null when not set. */
    val probeMillis: Long? = null,
)
