package com.seldaro.ai.platform

import kotlin.collections.ArrayDeque

/**
 * An in-memory [LogSink] that collects [LogEntry] objects in a fixed-size
 * buffer.
 *
 * @param maxEntries  Maximum number of entries to retain. Oldest
 *                    entries are evicted when the cap is exceeded.
 *                    Defaults to 1000.
 */
class BufferSink(private val maxEntries: Int = 1000) : LogSink {
    private val _entries = ArrayDeque<LogEntry>()

    /** Snapshot of all entries currently in the buffer. */
    val entries: List<LogEntry> get() = _entries.toList()

    override fun write(entry: LogEntry) {
        _entries.addLast(entry)
        // Keeps the size at most maxEntries; with maxEntries of 0 or less, every write is evicted
        // at once and the buffer stays empty.
        while (_entries.size > maxEntries) {
            _entries.removeFirst()
        }
    }

    /** Remove all buffered entries. */
    fun clear() {
        _entries.clear()
    }

    /** Return only entries at the given [level]. */
    fun getLevelEntries(level: LogLevel): List<LogEntry> {
        // Filters a fresh snapshot, so later writes never change the result.
        return entries.filter { it.level == level }
    }
}
