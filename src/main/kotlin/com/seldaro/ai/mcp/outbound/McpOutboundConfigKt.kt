@file:JvmName("McpOutboundConfigKt")

package com.seldaro.ai.mcp.outbound

/**
 * The first-party MCP servers that ship with the app. The list is currently empty.
 */
fun builtinMcpServers(): List<McpServerManifest> = emptyList()
