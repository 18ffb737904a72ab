package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl

/** Best-effort stop: failures are logged rather than thrown. */
internal suspend fun stopMcpServer(serverControl: ServerControl) {
    // Logged before the call, so the request is recorded even when stopAll throws.
    Logger.i("McpControl", "User requested MCP server stop")
    try {
        serverControl.stopAll()
    } catch (t: Throwable) {
        Logger.e("McpControl", "Stop failed", t)
    }
}
