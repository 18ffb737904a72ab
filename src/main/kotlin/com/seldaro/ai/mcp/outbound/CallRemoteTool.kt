package com.seldaro.ai.mcp.outbound

import kotlinx.serialization.json.JsonObject

/**
 * `tools/call` — route one call by the cached [spec]'s [wireName][RemoteToolSpec.wireName]
 * (the server's own tool name).
 */
internal suspend fun callRemoteTool(
    session: McpClientSession,
    spec: RemoteToolSpec,
    arguments: JsonObject,
): RemoteCallResult = session.callTool(spec.wireName, arguments)
