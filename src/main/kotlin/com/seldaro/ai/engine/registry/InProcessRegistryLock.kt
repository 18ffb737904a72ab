package com.seldaro.ai.engine.registry

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine-aware mutex with re-entrancy.
 *
 * Uses a `CoroutineContext` element to detect re-entry: if the calling coroutine
 * is already inside [withLock], the nested call runs inline without re-acquiring.
 */
class InProcessRegistryLock : RegistryLockProvider {
    private val mutex = Mutex()
    /**
     * The key is per instance, so holding one lock never skips another instance's mutex.
     */
    private val key = HolderKey()

    private class HolderKey : CoroutineContext.Key<Holder>
    private class Holder(k: HolderKey) : AbstractCoroutineContextElement(k)

    override suspend fun <T> withLock(block: suspend () -> T): T {
        if (coroutineContext[key] != null) {
            // Already holding — re-entrant nested call.
            return block()
        }
        return mutex.withLock {
            // The marker exists only while the mutex is held; nested calls, including child
            // coroutines inheriting this context, run inline.
            withContext(Holder(key)) { block() }
        }
    }

    /** Snapshot of the lock state; not authoritative. */
    fun isLocked(): Boolean = mutex.isLocked
}
