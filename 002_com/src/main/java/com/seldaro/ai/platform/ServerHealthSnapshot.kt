/*
 * Holds one state and optional error message per server, all starting Unavailable with no error,
 * and derives whether none is mid-start or failed.
 */
package com.seldaro.ai.platform

data class ServerHealthSnapshot(
    val mcpServer: ServerState = ServerState.Unavailable,
    val mcpErrorMessage: String? = null,
    val localApiServer: ServerState = ServerState.Unavailable,
    val localApiErrorMessage: String? = null,
    val engineProcess: ServerState = ServerState.Unavailable,
    val engineErrorMessage: String? = null,
    val localLlm: ServerState = ServerState.Unavailable,
    val localLlmErrorMessage: String? = null,
) {
    // Only Failed or Starting count as unhealthy; Unavailable and Running do not.
    val allHealthy: Boolean
        get() = listOf(mcpServer, localApiServer, engineProcess, localLlm).none {
            // A fresh default snapshot, with all four Unavailable, therefore reports true.
            it == ServerState.Failed || it == ServerState.Starting
        }
}
