package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource

/** Immutable view of a server's context surface at one instant. */
data class ServerContextSnapshot(
    val serverId: String,
    val namespace: String,
    val status: McpServerStatus,
    val resources: List<ContextResource>,
    val prompts: List<ContextPrompt>,
    val degradedSinceMs: Long? = null,
)
