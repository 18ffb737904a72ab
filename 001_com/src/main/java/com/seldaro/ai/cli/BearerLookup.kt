package com.seldaro.ai.cli

/**
 * Resolves the token for a request through [RemoteBackend.bearer]. The request argument is
 * ignored; [RemoteBackend.bearer] decides the value itself.
 */
internal class BearerLookup(private val backend: RemoteBackend) : suspend (String) -> String? {
    /**
     * Every request string yields the same backend-wide token.
     */
    override suspend fun invoke(request: String): String? = backend.bearer()
}
