/*
 * Picks one of two modes at launch. With the stdio flag, it serves MCP over stdin and stdout with
 * no window until the client closes stdin. Otherwise it installs the log buffer, initialises the
 * SDK and starts the local servers and the engine in one background coroutine, recording each
 * outcome in the shared health registry. Then it opens the window, which feeds the shortcut flow
 * from its preview key handler and provides the stored appearance to the UI tree.
 */
package com.seldaro.ai

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.cli.ClientPipe
import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.mcp.McpCallerIdentity
import com.seldaro.ai.mcp.mcpClientCredentialKey
import com.seldaro.ai.mcp.parseMcpClientId
import com.seldaro.ai.mcp.stdioPrincipal
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.BufferSink
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.server.LocalApiServer
import com.seldaro.ai.training.controller.DesktopTrainingController
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.ui.theme.SeldaroAITheme
import com.seldaro.ai.ui.profile.isDark
import com.seldaro.ai.ui.profile.appAppearanceFromKey
import com.seldaro.ai.ui.profile.LocalAppAppearance
import com.seldaro.ai.ui.profile.APPEARANCE_STORAGE_KEY
import com.russhwolf.settings.Settings
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.CompositionLocalProvider
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
 * Starts the local API and MCP servers that the CLI and AI clients reach, then the managed engine,
 * recording each outcome in the health registry the status strip shows. They come from the DI graph.
 */
internal fun startLocalServers(koin: Koin, scope: CoroutineScope) {
    // These lookups run before the launch, so a missing binding throws from this call itself
    // rather than inside the coroutine.
    val health = koin.get<ServerHealthRegistry>()
    val localApi = koin.get<LocalApiServer>()
    val mcp = koin.get<HttpMcpServer>()
    scope.launch {
        health.updateLocalApi(ServerState.Starting)
        // A start exception is discarded; the result is judged afterwards from isRunning and
        // errorMessage, so a throw that leaves no message gets the generic text.
        runCatching { localApi.start() }
        if (localApi.isRunning && localApi.errorMessage == null) {
            health.updateLocalApi(ServerState.Running)
        } else {
            health.updateLocalApi(ServerState.Failed, localApi.errorMessage ?: "Local API server could not start.")
        }
        // The app is the training owner of its home: its job engine runs the jobs, and other
        // processes (the CLI) forward their training calls to it at the local API's port.
        koin.getOrNull<DesktopTrainingController>()?.let { training ->
            runCatching { training.claimOwnership(OwnerKind.GUI, localApi.resolvedPort) }
                .onFailure { Logger.w("Main", "training owner claim failed: ${it.message}") }
        }
        // The shared MCP bearer token is generated on first launch; a revoked one stays revoked.
        koin.get<McpClientCredentialStore>().let { store ->
            store.migrateLegacyToken()
            // rotateSharedToken runs only when, after migration, no listed entry is legacy and the
            // shared bearer is not revoked; otherwise the store is left unchanged.
            if (store.list().none { it.legacy } && !store.sharedBearerRevoked()) store.rotateSharedToken()
        }
        health.updateMcp(ServerState.Starting)
        // Same start-then-inspect pattern as the local API, recorded under the MCP entry.
        runCatching { mcp.start() }
        if (mcp.isRunning && mcp.errorMessage == null) {
            health.updateMcp(ServerState.Running)
        } else {
            health.updateMcp(ServerState.Failed, mcp.errorMessage ?: "MCP server could not start.")
        }
        // The engine starts last, in the same coroutine, after both servers have reported their
        // state.
        startManagedEngine(koin)
    }
}

/** Starts the managed engine process, recording Running or Failed in the health registry. */
internal suspend fun startManagedEngine(koin: Koin) {
    val health = koin.get<ServerHealthRegistry>()
    health.updateEngine(ServerState.Starting)
    try {
        koin.get<EngineProcessManager>().start()
        health.updateEngine(ServerState.Running)
    } catch (e: Exception) {
        // A null exception message falls back to the class name, for example "Engine process
        // failed to start: IOException".
        health.updateEngine(ServerState.Failed, "Engine process failed to start: ${e.message ?: e::class.simpleName}")
    }
}

/** The flag `mcp config` writes for stdio clients that launch the app: serve MCP, open no window. */
internal const val MCP_STDIO_FLAG = "--mcp-stdio"

/**
 * Serves MCP over this process's stdin and stdout until the client closes stdin. The caller is the
 * client whose credential [token] (`SELDARO_MCP_TOKEN`, as `mcp config` writes it) verifies as, or
 * the one `--mcp-client-id` names; otherwise anonymous.
 */
internal fun serveMcpStdio(koin: Koin, args: Array<String>, token: String?) {
    // runBlocking waits for the suspending verify before serving; with no token, verification is
    // skipped and client stays null.
    val client = token?.let { runBlocking { koin.get<McpClientCredentialStore>().verify(it, ToolSurfaceId.MCP_STDIO) } }
    // An id given with --mcp-client-id takes precedence over the id the token verified as.
    val clientId = parseMcpClientId(args) ?: client?.clientId
    val credentials = koin.get<CredentialStorage>()
    // For the verified client's own credential key, the lookup returns the token from the
    // environment; every other key is read from credential storage.
    val principal = stdioPrincipal(clientId) { key ->
        if (client != null && key == mcpClientCredentialKey(client.clientId)) token else credentials.get(key)
    }
    koin.get<McpCallerIdentity>().adopt(ToolSurfaceId.MCP_STDIO, principal, clientId)
    val clientGone = CompletableDeferred<Unit>()
    // stdin is replaced before runStdio is called; when the client closes it, the pipe callback
    // completes clientGone.
    System.setIn(ClientPipe(System.`in`) { clientGone.complete(Unit) })
    koin.get<HttpMcpServer>().runStdio(clientId)
    // Blocks until stdin closes, then main returns and the process ends.
    runBlocking { clientGone.await() }
}

/** The in-memory log sink the Logs screen reads. */
internal val appLogBuffer = BufferSink()

fun main(args: Array<String>) {
    // Stdio mode installs no log sink and starts no servers or window.
    if (MCP_STDIO_FLAG in args) {
        initSeldaroSdk(desktopStartupConfig)
        serveMcpStdio(KoinPlatform.getKoin(), args, System.getenv("SELDARO_MCP_TOKEN"))
        return
    }
    // The sink is added before SDK init, so log lines written during init reach the Logs screen.
    Logger.addSink(appLogBuffer)
    initSeldaroSdk(desktopStartupConfig)
    // SupervisorJob keeps a failed child from cancelling the rest of the scope, and IO suits the
    // blocking server starts.
    val serverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    startLocalServers(KoinPlatform.getKoin(), serverScope)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Seldaro AI",
            state = rememberWindowState(width = 1280.dp, height = 820.dp),
            onPreviewKeyEvent = { event -> globalShortcutFor(event)?.let(globalShortcuts::tryEmit) ?: false },
        ) {
            // Read from settings once per window and kept as state; the state is provided through
            // LocalAppAppearance, so a change made through it re-themes the tree below.
            val appearance = remember {
                mutableStateOf(appAppearanceFromKey(KoinPlatform.getKoin().get<Settings>().getStringOrNull(APPEARANCE_STORAGE_KEY)))
            }
            CompositionLocalProvider(LocalAppAppearance provides appearance) {
                SeldaroAITheme(darkTheme = appearance.value.isDark()) {
                    AppRoot.versionBadgeContent()
                }
            }
        }
    }
}
