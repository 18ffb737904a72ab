/*
 * Renders a remote prompt via getPrompt; null arguments become an empty map.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun McpClientSession.renderRemotePromptResult(
    spec: RemotePromptSpec,
    arguments: Map<String, String>?,
): RemoteCallResult? = getPrompt(spec.wireName, arguments.orEmpty())
