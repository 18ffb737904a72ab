package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl

/** Restart all MCP servers; failures are logged rather than thrown. */
internal suspend fun restartMcpServer(serverControl: ServerControl) {
    Logger.i("McpControl", "User requested MCP server restart")
    // Catching Throwable also logs cancellation of the calling coroutine instead of rethrowing it.
    try {
        serverControl.restartAll()
    } catch (t: Throwable) {
        Logger.e("McpControl", "Restart failed", t)
    }
}
