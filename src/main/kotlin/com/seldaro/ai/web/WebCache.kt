package com.seldaro.ai.web

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A small in-process LRU cache with a TTL. Bounded; the eldest entry is evicted past
 * [maxEntries].
 *
 * Thread-safe — all access goes through a mutex.
 */
class WebCache<V : Any>(private val maxEntries: Int = 128) {

    private data class Entry<V>(val value: V, val mark: TimeSource.Monotonic.ValueTimeMark)

    private val mutex = Mutex()
    private val source = TimeSource.Monotonic
    /** Insertion-ordered; a hit is re-inserted so the first key is the least-recently-used one. */
    private val map = LinkedHashMap<String, Entry<V>>()

    /** Returns a non-expired value, or `null`. Touches the LRU order on hit. */
    suspend fun get(key: String, ttl: Duration): V? = mutex.withLock {
        val e = map[key] ?: return@withLock null
        // A hit keeps its original mark, so TTL counts from put, not last read.
        if (e.mark.elapsedNow() > ttl) { map.remove(key); null } else { map.remove(key); map[key] = e; e.value }
    }

    suspend fun put(key: String, value: V) = mutex.withLock {
        // Removing first moves an existing key to the end, since re-putting it would keep its old
        // position, and restarts its TTL.
        map.remove(key)
        map[key] = Entry(value, source.markNow())
        // With maxEntries at zero or below, the map ends empty.
        while (map.size > maxEntries) map.remove(map.keys.firstOrNull() ?: break)
    }

    /** `get` hit returns the cached value; otherwise `loader()` runs once and is cached. */
    suspend fun getOrLoad(key: String, ttl: Duration, loader: suspend () -> V): V {
        get(key, ttl)?.let { return it }
        // loader runs outside the lock, so concurrent misses on one key may each call it; the
        // later put wins.
        val fresh = loader()
        put(key, fresh)
        return fresh
    }

    companion object {
        val SEARCH_TTL: Duration = 5.minutes
        val FETCH_TTL: Duration = 10.minutes
    }
}
