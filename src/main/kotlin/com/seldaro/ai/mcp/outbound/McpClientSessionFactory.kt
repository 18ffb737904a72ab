package com.seldaro.ai.mcp.outbound

/** Opens a session to a remote server described by a manifest. */
interface McpClientSessionFactory {
    /**
     * Connection failures are reported through the returned Result.
     */
    suspend fun connect(manifest: McpServerManifest): Result<McpClientSession>
}
