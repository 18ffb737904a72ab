package com.seldaro.ai.platform

import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * JVM-local registry of per-key [LockSlot]s and of channels kept open because another
 * channel in this JVM already locks the same key.
 */
internal object LockRegistry {
    private val slots = ConcurrentHashMap<String, LockSlot>()

    // channels that could not surrender their lock because another channel in this JVM
    // already holds one on the same key — kept open so they never silently drop that lock
    private val parked = ConcurrentHashMap<String, MutableList<FileChannel>>()

    /**
     * computeIfAbsent is atomic, so concurrent callers for one key always get the same slot and
     * the same Mutex.
     */
    fun slot(key: String): LockSlot = slots.computeIfAbsent(key) { LockSlot() }

    /**
     * A channel in this JVM already holds a lock on [key], so closing [channel] would release
     * that other lock too — keep [channel] open instead, and say so once.
     */
    fun park(key: String, channel: FileChannel) {
        val parkedOnKey = parked.computeIfAbsent(key) { mutableListOf() }
        var firstPark: Boolean
        // The list is not thread-safe. Checking emptiness and adding under one lock means only one
        // caller per key sees firstPark.
        synchronized(parkedOnKey) {
            firstPark = parkedOnKey.isEmpty()
            parkedOnKey.add(channel)
        }
        // The warning is logged outside the lock, at most once per key.
        if (firstPark) {
            Logger.w(
                "CrossProcessFileLock",
                "Another channel in this JVM already locks $key (reported as held). Keeping " +
                    "this channel open: closing it would silently drop that other lock.",
            )
        }
    }
}
