package com.seldaro.ai

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.platform.BufferSink
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.server.LocalApiServer
import com.seldaro.ai.ui.theme.SeldaroAITheme
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.mp.KoinPlatform

/** The desktop app's startup config. */
internal val desktopStartupConfig = AppStartupConfig(
    appName = "Seldaro AI",
    appDescription = "Your AI assistant, everywhere",
    platformType = PlatformType.Desktop,
    environment = Environment.prod,
)

/**
 * Starts the local API and MCP servers that the CLI and AI clients reach, recording each outcome in
 * the health registry the status strip shows. The servers come from the DI graph.
 */
internal fun startLocalServers(koin: Koin, scope: CoroutineScope) {
    val health = koin.get<ServerHealthRegistry>()
    val localApi = koin.get<LocalApiServer>()
    val mcp = koin.get<HttpMcpServer>()
    scope.launch {
        health.updateLocalApi(ServerState.Starting)
        runCatching { localApi.start() }
        if (localApi.isRunning && localApi.errorMessage == null) {
            health.updateLocalApi(ServerState.Running)
        } else {
            health.updateLocalApi(ServerState.Failed, localApi.errorMessage ?: "Local API server could not start.")
        }
        health.updateMcp(ServerState.Starting)
        runCatching { mcp.start() }
        if (mcp.isRunning && mcp.errorMessage == null) {
            health.updateMcp(ServerState.Running)
        } else {
            health.updateMcp(ServerState.Failed, mcp.errorMessage ?: "MCP server could not start.")
        }
    }
}

/** The in-memory log sink the Logs screen reads. */
internal val appLogBuffer = BufferSink()

fun main() {
    Logger.addSink(appLogBuffer)
    initSeldaroSdk(desktopStartupConfig)
    val serverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    startLocalServers(KoinPlatform.getKoin(), serverScope)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Seldaro AI",
            state = rememberWindowState(width = 1280.dp, height = 820.dp),
        ) {
            SeldaroAITheme {
                ComposableSingletonsAppKt.versionBadgeContent()
            }
        }
    }
}
