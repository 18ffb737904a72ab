package com.seldaro.ai.server

private suspend fun readStaged(server: LocalApiServer, path: String): String? {
    // Returns null when the server has no staging interceptor installed.
    return server.editStagingInterceptor?.readStaged(path)
}
