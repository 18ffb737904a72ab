package com.seldaro.ai.mcp

/**
 * Catalog of every supported MCP client. Each entry maps an
 * `McpClientId` to a config path per OS plus the per-client merge strategy.
 */
object McpClientProfiles {

    /** Stable key of the config entry. */
    const val ENTRY_KEY = "seldaro-ai"

    /** All supported clients. */
    val all: List<McpClientProfile> = listOf(
        McpClientProfile(
            id = McpClientId.CLAUDE_DESKTOP,
            displayName = "Claude Desktop",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS to "~/Library/Application Support/Claude/claude_desktop_config.json",
                OsId.WINDOWS to "%APPDATA%/Claude/claude_desktop_config.json",
                OsId.LINUX to "~/.config/Claude/claude_desktop_config.json",
            ),
            mergeStrategy = McpMergeStrategy.CLAUDE_DESKTOP_SHAPE,
            restartHint = "Quit and reopen Claude Desktop. The Seldaro AI tools appear under the wrench icon.",
        ),
        McpClientProfile(
            id = McpClientId.CLAUDE_CODE,
            displayName = "Claude Code",
            transport = McpTransport.HTTP,
            configPathByOs = mapOf(
                // Claude Code stores its config in .claude.json under the home directory on all OSes.
                OsId.MACOS to "~/.claude.json",
                OsId.WINDOWS to "%USERPROFILE%/.claude.json",
                OsId.LINUX to "~/.claude.json",
            ),
            mergeStrategy = McpMergeStrategy.CLAUDE_CODE_SHAPE,
            restartHint = "Restart Claude Code (or run `claude /mcp` in any session) to load the server.",
        ),
        McpClientProfile(
            id = McpClientId.CURSOR,
            displayName = "Cursor",
            transport = McpTransport.HTTP,
            configPathByOs = mapOf(
                OsId.MACOS to "~/.cursor/mcp.json",
                OsId.WINDOWS to "%USERPROFILE%/.cursor/mcp.json",
                OsId.LINUX to "~/.cursor/mcp.json",
            ),
            mergeStrategy = McpMergeStrategy.CURSOR_SHAPE,
            restartHint = "Open Cursor → Settings → MCP. Seldaro AI should appear.",
        ),
        McpClientProfile(
            id = McpClientId.ZED,
            displayName = "Zed",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS to "~/.config/zed/settings.json",
                OsId.LINUX to "~/.config/zed/settings.json",
                // null means "unavailable on this OS".
                OsId.WINDOWS to null,
            ),
            mergeStrategy = McpMergeStrategy.ZED_SHAPE,
            restartHint = "Reload Zed (cmd+shift+p → 'reload window').",
        ),
        McpClientProfile(
            id = McpClientId.CONTINUE_DEV,
            displayName = "Continue.dev",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS to "~/.continue/config.json",
                OsId.WINDOWS to "%USERPROFILE%/.continue/config.json",
                OsId.LINUX to "~/.continue/config.json",
            ),
            mergeStrategy = McpMergeStrategy.CONTINUE_SHAPE,
            restartHint = "Reload your editor (VS Code / JetBrains).",
        ),
        McpClientProfile(
            id = McpClientId.WINDSURF,
            displayName = "Windsurf",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS to "~/.codeium/windsurf/mcp_config.json",
                OsId.WINDOWS to "%USERPROFILE%/.codeium/windsurf/mcp_config.json",
                OsId.LINUX to "~/.codeium/windsurf/mcp_config.json",
            ),
            mergeStrategy = McpMergeStrategy.WINDSURF_SHAPE,
            restartHint = "Reload Windsurf.",
        ),
        McpClientProfile(
            id = McpClientId.CLINE,
            displayName = "Cline",
            transport = McpTransport.STDIO,
            configPathByOs = mapOf(
                OsId.MACOS to "~/Library/Application Support/Code/User/globalStorage/saoudrizwan.claude-dev/settings/cline_mcp_settings.json",
                OsId.WINDOWS to "%APPDATA%/Code/User/globalStorage/saoudrizwan.claude-dev/settings/cline_mcp_settings.json",
                OsId.LINUX to "~/.config/Code/User/globalStorage/saoudrizwan.claude-dev/settings/cline_mcp_settings.json",
            ),
            mergeStrategy = McpMergeStrategy.CLINE_SHAPE,
            restartHint = "Reload VS Code (cmd+shift+p → 'reload window').",
        ),
    )

    /** Filter to clients with a config path on the current OS. */
    fun forCurrentOs(): List<McpClientProfile> =
        all.filter { it.configPathByOs[currentOs()] != null }
}
