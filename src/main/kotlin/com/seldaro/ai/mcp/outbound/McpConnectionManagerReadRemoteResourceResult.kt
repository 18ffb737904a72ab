/*
 * Reads a remote resource by passing the spec's uri to readResource.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun McpClientSession.readRemoteResourceResult(spec: RemoteResourceSpec): RemoteCallResult? =
    readResource(spec.uri)
