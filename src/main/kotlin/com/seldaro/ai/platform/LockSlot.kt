package com.seldaro.ai.platform

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex

/** Per-lock-key slot in this JVM holding the key's Mutex. Slots are never evicted. */
@StabilityInferred(parameters = 0)
class LockSlot {
    /**
     * Slots are never evicted, so every caller for a key always locks this same Mutex.
     */
    val mutex = Mutex()
}
