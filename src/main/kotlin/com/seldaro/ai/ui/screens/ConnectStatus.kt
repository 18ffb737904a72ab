package com.seldaro.ai.ui.screens

import com.seldaro.ai.mcp.ConnectResult
import com.seldaro.ai.mcp.McpClientProfile

/** "Last connect" snapshot: the client profile and the result of connecting it. */
private data class ConnectStatus(
    val profile: McpClientProfile,
    val result: ConnectResult,
)
