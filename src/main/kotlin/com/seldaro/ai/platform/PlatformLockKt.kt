/*
 * Runs block while holding the lock, and releases it even if block throws.
 */
@file:JvmName("PlatformLockKt")

package com.seldaro.ai.platform

inline fun <T> PlatformLock.withLock(block: () -> T): T {
    acquire()
    try {
        return block()
    } finally {
        release()
    }
}
