package com.seldaro.ai.mcp.outbound

/** `resources/list` — the remote resource specs the [session] exposes. */
internal suspend fun listResourceSpecs(session: McpClientSession): List<RemoteResourceSpec> = session.listResources()
