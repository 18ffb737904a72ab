package com.seldaro.ai.mcp

import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thread-safe session store with idle-TTL eviction and a per-client
 * session cap.
 */
class McpSessionRegistry(
    private val idleTtlMillis: Long = 30 * 60 * 1000L,
    private val maxPerClient: Int = 8,
) {

    private val mutex = Mutex()
    private val store = LinkedHashMap<String, McpSession>()
    private val _sessions = MutableStateFlow<List<McpSession>>(emptyList())
    val sessions: StateFlow<List<McpSession>> = _sessions.asStateFlow()

    /** Create or update a session for a given MCP client id. */
    suspend fun touch(
        clientId: String,
        sessionId: String?,
        userAgent: String? = null,
        /**
         * Adopts the client-supplied session id instead of minting a
         * fresh one when that id is unknown and looks acceptable.
         */
        adoptUnknownId: Boolean = false,
    ): McpSession = mutex.withLock {
        val now = Clock.System.now()
        // Reaping before the lookup makes an id that has sat idle past the TTL count as unknown,
        // so it is replaced or adopted rather than revived.
        reapInternal(now)
        val existing = sessionId?.let(store::get)
        val resolved = when {
            // A known id is reused only when the stored client id matches case-insensitively; a
            // session id presented by a different client gets a freshly minted session instead.
            existing != null && existing.clientId.equals(clientId, ignoreCase = true) ->
                existing.copy(
                    lastActivityAt = now,
                    requestCount = existing.requestCount + 1,
                )

            existing == null && adoptUnknownId &&
                sessionId != null && isAdoptableId(sessionId) ->
                mintInternal(clientId, userAgent, now, id = sessionId)

            else -> mintInternal(clientId, userAgent, now)
        }
        store[resolved.id] = resolved
        // The cap runs after the insert, and the touched session has the newest activity time, so
        // only older sessions are evicted.
        enforcePerClientCapInternal(clientId)
        republish()
        resolved
    }

    /**
     * IDs we're willing to adopt from an untrusted client: 8 to 128
     * printable ASCII characters, no spaces or control chars.
     */
    private fun isAdoptableId(id: String): Boolean =
        id.length in 8..128 && id.all { it.code in 0x21..0x7e }

    /**
     * Stored client ids are lowercased and capped at 64 characters, and user agents at 256.
     */
    private fun mintInternal(
        clientId: String,
        userAgent: String?,
        now: Instant,
        id: String = Uuid.random().toString(),
    ): McpSession = McpSession(
        id = id,
        clientId = clientId.lowercase().take(64),
        userAgent = userAgent?.take(256),
        openedAt = now,
        lastActivityAt = now,
        requestCount = 1,
    )

    suspend fun revoke(sessionId: String): Boolean = mutex.withLock {
        val removed = store.remove(sessionId) != null
        if (removed) republish()
        removed
    }

    suspend fun revokeAllForClient(clientId: String): Int = mutex.withLock {
        val ids = store.values
            .filter { it.clientId.equals(clientId, ignoreCase = true) }
            .map { it.id }
        // Ids are collected first so the map is not modified while its values are being filtered.
        ids.forEach(store::remove)
        if (ids.isNotEmpty()) republish()
        ids.size
    }

    /**
     * Reads the last published snapshot without locking, so it can lag a concurrent update.
     */
    fun peek(sessionId: String): McpSession? =
        _sessions.value.firstOrNull { it.id == sessionId }

    fun list(): List<McpSession> = _sessions.value

    suspend fun reap() = mutex.withLock {
        reapInternal(Clock.System.now())
        republish()
    }

    /** Non-locking reap for callers that already hold [mutex]. */
    private fun reapInternal(now: Instant) {
        // Expiry is strictly greater than the TTL: with the default 1,800,000 ms, a session idle
        // exactly 30 minutes survives.
        val drop = store.filter { (_, s) ->
            now.toEpochMilliseconds() - s.lastActivityAt.toEpochMilliseconds() > idleTtlMillis
        }.keys
        for (id in drop) store.remove(id)
    }

    /** Non-locking per-client cap enforcement for callers that hold [mutex]. */
    private fun enforcePerClientCapInternal(clientId: String) {
        val mine = store.values
            .filter { it.clientId.equals(clientId, ignoreCase = true) }
            .sortedByDescending { it.lastActivityAt }
        if (mine.size <= maxPerClient) return
        mine.drop(maxPerClient).forEach { store.remove(it.id) }
    }

    private fun republish() {
        _sessions.value = store.values.sortedByDescending { it.lastActivityAt }
    }
}
