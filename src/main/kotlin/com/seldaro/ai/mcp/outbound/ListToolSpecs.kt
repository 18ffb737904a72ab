package com.seldaro.ai.mcp.outbound

/** `tools/list` — the remote tool specs the [session] exposes. */
internal suspend fun listToolSpecs(session: McpClientSession): List<RemoteToolSpec> = session.listTools()
