package com.seldaro.ai.mcp.outbound

/** Opens a client session for [manifest] through the [factory]. */
internal suspend fun connectSession(
    factory: McpClientSessionFactory,
    manifest: McpServerManifest,
): Result<McpClientSession> = factory.connect(manifest)
