package com.seldaro.ai

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.russhwolf.settings.Settings
import com.seldaro.ai.auth.KtorRemoteKillSwitches
import com.seldaro.ai.auth.KtorSubscriptionRepository
import com.seldaro.ai.auth.RemoteKillSwitches
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.platform.BufferSink
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.DesktopCredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerHealthRegistryImpl
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.server.LocalApiServer
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.telemetry.TelemetryImpl
import com.seldaro.ai.ui.theme.SeldaroAITheme
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

/** The desktop app's startup config. */
internal val desktopStartupConfig = AppStartupConfig(
    appName = "Seldaro AI",
    appDescription = "Your AI assistant, everywhere",
    platformType = PlatformType.Desktop,
    environment = Environment.prod,
)

/**
 * Bindings the window's gates need that no module in [com.seldaro.ai.di.appModules] provides yet
 * (they belong to the data, subscription, org-policy and platform modules, which are not in the
 * build). Drop each one as its module joins appModules().
 */
internal val desktopStartModule: Module = module {
    single<CredentialStorage> { DesktopCredentialStorage() }
    single { Settings() }
    single {
        HttpClient(Java) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
    }
    single<ServerHealthRegistry> { ServerHealthRegistryImpl() }
    single<Telemetry> { TelemetryImpl(get<HttpClient>(), get<Settings>()) }
    single<SubscriptionRepository> { KtorSubscriptionRepository(credentialStorage = get(), httpClient = get()) }
    single<RemoteKillSwitches> {
        val businessRepository = get<BusinessRepository>()
        KtorRemoteKillSwitches(credentialStorage = get(), httpClient = get(), businessIdProvider = {
            businessRepository.getMyBusiness().value.id
        })
    }
    single(createdAtStart = true) {
        OrgPolicyManager(lazy { get<CredentialStorage>() }, lazy { get<HttpClient>() }, lazy { get() }, lazy { get() })
    }
}

/**
 * Starts the local API and MCP servers that the CLI and AI clients reach, recording each outcome in
 * the health registry the status strip shows. The servers come from the DI graph; until the
 * platform module binds them, they stay Unavailable.
 */
internal fun startLocalServers(koin: Koin, scope: CoroutineScope) {
    val health = koin.get<ServerHealthRegistry>()
    val localApi = koin.getOrNull<LocalApiServer>()
    val mcp = koin.getOrNull<HttpMcpServer>()
    if (localApi == null || mcp == null) {
        Logger.w(MAIN_TAG, "Local API / MCP servers are not bound in this build; not started")
        return
    }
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

private const val MAIN_TAG = "Main"

/** The in-memory log sink the Logs screen reads. */
internal val appLogBuffer = BufferSink()

fun main() {
    Logger.addSink(appLogBuffer)
    initSeldaroSdk(desktopStartupConfig, listOf(desktopStartModule))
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
