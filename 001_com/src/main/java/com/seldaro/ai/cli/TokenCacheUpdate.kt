package com.seldaro.ai.cli

import kotlinx.coroutines.sync.withLock

/** Caches the token (second argument) under [RemoteBackend.bearerLock] and marks it resolved. */
internal class TokenCacheUpdate(private val backend: RemoteBackend) : suspend (String, String) -> Unit {
    /**
     * The key argument is ignored. Only the token is stored.
     */
    override suspend fun invoke(key: String, token: String) {
        // Both fields change under one lock, so a reader holding bearerLock never sees one without
        // the other.
        backend.bearerLock.withLock {
            backend.cachedBearer = token
            backend.bearerResolved = true
        }
    }
}
