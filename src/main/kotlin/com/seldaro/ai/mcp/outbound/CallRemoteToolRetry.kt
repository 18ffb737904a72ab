package com.seldaro.ai.mcp.outbound

import kotlinx.serialization.json.JsonObject

/**
 * The retry of a `tools/call`: dispatches the call again against the given [session], by the
 * [spec]'s [wireName][RemoteToolSpec.wireName].
 */
internal suspend fun callRemoteToolRetry(
    session: McpClientSession,
    spec: RemoteToolSpec,
    arguments: JsonObject,
): RemoteCallResult = session.callTool(spec.wireName, arguments)
