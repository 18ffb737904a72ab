package com.seldaro.ai.mcp

/** Stable identifier per client. */
enum class McpClientId {
    /**
     * McpClientProfiles.all holds exactly one profile for each constant here.
     */
    CLAUDE_DESKTOP,
    CLAUDE_CODE,
    CURSOR,
    ZED,
    CONTINUE_DEV,
    WINDSURF,
    CLINE,
}
