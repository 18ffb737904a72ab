package com.seldaro.ai.mcp.outbound

/** `prompts/list` — the remote prompt specs the [session] exposes. */
internal suspend fun listPromptSpecs(session: McpClientSession): List<RemotePromptSpec> = session.listPrompts()
