/*
 * Picks the embedding provider by probing the injected list in order and caching the first
 * available one behind a mutex. Probes and counter reports each replace the published
 * EmbeddingStatus, so observers see provider and chunk counts together.
 */
package com.seldaro.ai.ai

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EmbeddingProviderRegistry(
    private val providers: List<EmbeddingProvider>,
    /** When false, [active] always returns null. */
    val supported: Boolean = true,
) {
    private val _status = MutableStateFlow(EmbeddingStatus())
    val status: StateFlow<EmbeddingStatus> = _status.asStateFlow()

    private val mutex = Mutex()
    private var cachedProvider: EmbeddingProvider? = null
    private var cachedAtMs: Long = 0L
    private var probedOnce: Boolean = false

    /**
     * Probe every provider in order and return the first available one. The result is
     * cached for [CACHE_TTL_MS]; pass [forceRefresh] = true to re-probe.
     */
    suspend fun active(forceRefresh: Boolean = false): EmbeddingProvider? {
        if (!supported) return null
        return mutex.withLock {
            val now = Clock.System.now().toEpochMilliseconds()
            // Re-probes on first call, on request, or once the TTL has passed; e.g. cached at
            // 10_000 ms and called at 40_000 ms re-probes.
            if (!probedOnce || forceRefresh || now - cachedAtMs >= CACHE_TTL_MS) {
                var found: EmbeddingProvider? = null
                for (provider in providers) {
                    // A provider that throws while probing counts as unavailable instead of
                    // failing the lookup.
                    val ok = runCatching { provider.isAvailable() }.getOrDefault(false)
                    if (ok) { found = provider; break }
                }
                cachedProvider = found
                cachedAtMs = now
                probedOnce = true
                // copy keeps the chunk counters, so probing changes only provider fields.
                _status.value = _status.value.copy(
                    providerId = found?.id,
                    available = found != null,
                )
                return found
            }
            // Within the window a cached null is returned as is, without re-probing.
            return cachedProvider
        }
    }

    /** Update the embedded/pending counters. */
    fun reportRunCounts(embedded: Long, pending: Long) {
        // Leaves the provider fields as the last probe set them.
        _status.value = _status.value.copy(
            embeddedChunks = embedded,
            pendingChunks = pending,
        )
    }

    private companion object {
        const val CACHE_TTL_MS: Long = 30_000L
    }
}
