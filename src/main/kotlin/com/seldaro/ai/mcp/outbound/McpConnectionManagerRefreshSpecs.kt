/*
 * Refreshes remote tool specs by returning the session's listTools result.
 */
package com.seldaro.ai.mcp.outbound

internal suspend fun McpClientSession.refreshRemoteToolSpecs(): List<RemoteToolSpec> = listTools()
