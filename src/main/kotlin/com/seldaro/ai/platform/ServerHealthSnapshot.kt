package com.seldaro.ai.platform

/** Snapshot of every tracked server's health. Cheap to copy. */
data class ServerHealthSnapshot(
    val mcpServer: ServerState = ServerState.Unavailable,
    val mcpErrorMessage: String? = null,

    val localApiServer: ServerState = ServerState.Unavailable,
    val localApiErrorMessage: String? = null,

    val engineProcess: ServerState = ServerState.Unavailable,
    val engineErrorMessage: String? = null,

    val localLlm: ServerState = ServerState.Unavailable,
    val localLlmErrorMessage: String? = null,

    val llamaSidecar: ServerState = ServerState.Unavailable,
    val llamaSidecarErrorMessage: String? = null,
) {
    /** True when no server is reporting `Failed` or `Starting`. */
    val allHealthy: Boolean get() = listOf(
        mcpServer, localApiServer, engineProcess, localLlm, llamaSidecar,
    ).none { it == ServerState.Failed || it == ServerState.Starting }
}
