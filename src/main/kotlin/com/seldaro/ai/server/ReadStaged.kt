package com.seldaro.ai.server

internal suspend fun readStaged(server: LocalApiServer, path: String): String? {
    // Returns null when the server has no staging interceptor installed.
    return server.editStagingInterceptor?.readStaged(path)
}

/** The staged reader the self-verifier reads pending edits through. */
internal fun LocalApiServer.selfVerifierBody(): suspend (String) -> String? = { path -> readStaged(this, path) }
