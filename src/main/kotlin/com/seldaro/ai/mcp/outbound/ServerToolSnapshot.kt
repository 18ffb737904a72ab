package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool

/** Immutable view of one server's tool surface at one instant. */
data class ServerToolSnapshot(
    val serverId: String,
    val namespace: String,
    val status: McpServerStatus,
    val tools: List<CanonicalTool>,
    val degradedSinceMs: Long? = null,
    val error: String? = null,
    val surfaceFingerprint: String = "",
)
