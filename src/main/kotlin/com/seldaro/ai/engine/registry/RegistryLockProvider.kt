package com.seldaro.ai.engine.registry

/**
 * The seam through which writers serialize their writes to the registry.
 */
interface RegistryLockProvider {
    /** Runs [block] while holding the registry write lock; returns its result. */
    suspend fun <T> withLock(block: suspend () -> T): T
}
