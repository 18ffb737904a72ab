package com.seldaro.ai.mcp

import kotlin.time.Instant

/** One MCP client session as tracked by [McpSessionRegistry]. */
data class McpSession(
    val id: String,
    val clientId: String,
    val userAgent: String?,
    val openedAt: Instant,
    val lastActivityAt: Instant,
    val requestCount: Int,
)
