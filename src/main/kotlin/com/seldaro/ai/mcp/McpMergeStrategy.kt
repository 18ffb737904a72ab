package com.seldaro.ai.mcp

/**
 * Per-client config shape the writer performs a deep-merge into.
 *
 *   - [McpMergeStrategy.ZED_SHAPE] Zed uses `context_servers` as the
 *     parent key.
 *   - Every other strategy uses `mcpServers` as the parent key.
 */
enum class McpMergeStrategy {
    CLAUDE_DESKTOP_SHAPE,
    CLAUDE_CODE_SHAPE,
    CURSOR_SHAPE,
    /**
     * Only ZED_SHAPE changes the parent key; parentKeyFor maps every other value to "mcpServers".
     */
    ZED_SHAPE,
    CONTINUE_SHAPE,  // Continue uses mcpServers like Claude Desktop
    WINDSURF_SHAPE,
    CLINE_SHAPE,
}
