/*
 * Reentrant lock wrapper: the holding thread must call release once per acquire.
 */
package com.seldaro.ai.platform

import java.util.concurrent.locks.ReentrantLock

class PlatformLock {
    private val lock = ReentrantLock()

    fun acquire() {
        lock.lock()
    }

    fun release() {
        lock.unlock()
    }
}
