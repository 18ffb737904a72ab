/*
 * Keeps one ContextStore per ContextStoreKey, capped at maxStores, in a map whose insertion order
 * serves as recency, with every map access guarded by one PlatformLock. storeFor reuses or creates
 * a store and moves it to the newest position, then evictIfNeeded drops the oldest stores that are
 * not Local. keys and forget read or remove under the same lock, and renderSessionContext formats
 * one store's entries as Markdown.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.platform.PlatformLock

class ContextStoreRegistry(private val maxStores: Int = DEFAULT_MAX_STORES) {
    private val lock = PlatformLock()
    /**
     * Keyed by key.id, and each value keeps the key itself so keys() can return typed keys rather
     * than id strings.
     */
    private val stores = LinkedHashMap<String, Pair<ContextStoreKey, ContextStore>>()

    fun storeFor(key: ContextStoreKey): ContextStore {
        lock.acquire()
        try {
            // Re-inserting moves the store to the end, so eviction removes the least recently used one.
            val existing = stores.remove(key.id)
            val store = existing?.second ?: ContextStore()
            stores[key.id] = key to store
            evictIfNeeded()
            return store
        } finally {
            lock.release()
        }
    }

    fun keys(): List<ContextStoreKey> {
        lock.acquire()
        try {
            return stores.values.map { it.first }
        } finally {
            lock.release()
        }
    }

    fun forget(key: ContextStoreKey) {
        // Local is never removed here, just as eviction never removes it.
        if (key == ContextStoreKey.Local) return
        lock.acquire()
        try {
            stores.remove(key.id)
        } finally {
            lock.release()
        }
    }

    /** Renders the session context stored under [key] as Markdown. */
    fun renderSessionContext(key: ContextStoreKey): String {
        // storeFor creates an empty store when none exists and counts as a use, so rendering can
        // evict another store.
        val store = storeFor(key)
        val entries = store.getSessionContext()
        val sb = StringBuilder()
        sb.appendLine("# Session Context (${key.id})")
        sb.appendLine()
        if (entries.isEmpty()) {
            sb.appendLine("_No context entries stored in this session yet._")
            sb.appendLine()
            sb.appendLine("Entries appear here as the agent calls `store_context`.")
            return sb.toString()
        }
        sb.appendLine(store.getSessionSummary())
        sb.appendLine()
        sb.appendLine("## Entries")
        sb.appendLine()
        for (entry in entries) {
            // Only the first 8 characters of the entry id go into the heading.
            sb.appendLine("### [${entry.category}] ${entry.scope} — ${entry.id.take(8)}")
            if (entry.tags.isNotEmpty()) sb.appendLine("Tags: ${entry.tags.joinToString(", ")}")
            sb.appendLine()
            sb.appendLine(entry.content.trim())
            sb.appendLine()
        }
        return sb.toString()
    }

    private fun evictIfNeeded() {
        while (stores.size > maxStores) {
            // Evict the oldest store; the local bucket is never evicted.
            val victim = stores.entries.firstOrNull { it.value.first != ContextStoreKey.Local } ?: return
            stores.remove(victim.key)
        }
    }

    companion object {
        const val DEFAULT_MAX_STORES = 32
        /** Process-wide shared registry. */
        val shared: ContextStoreRegistry = ContextStoreRegistry()
    }
}
