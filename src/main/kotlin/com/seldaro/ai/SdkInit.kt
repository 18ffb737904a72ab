package com.seldaro.ai

import com.seldaro.ai.di.appModules
import com.seldaro.ai.platform.Logger
import com.seldaro.communication.di.communicationModule
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.constant.Environment
import com.seldaro.core.di.SdkAlreadyInitializedException
import com.seldaro.core.di.SeldaroSDK
import com.seldaro.core.di.coreModule
import com.seldaro.storage.database.AppDatabase
import com.seldaro.storage.di.localDatabase
import com.seldaro.storage.di.storageModule
import org.koin.core.module.Module
import kotlin.time.TimeSource

// Boots the Seldaro SDK for this process. The SDK's local database is opened on a separate thread while
// the DI graph is built, and that thread is joined before this returns. `extraModules` are added to the
// graph after the SDK's own modules and before the app's modules.
fun initSeldaroSdk(config: AppStartupConfig, extraModules: List<Module> = emptyList()) {
    val databaseName = resolveSdkDatabaseName(config)
    // Started before the DI graph is built so the database open overlaps it; the returned handle
    // must be joined before this function returns.
    val databaseOpen = startOffCallingThread(SDK_DB_OPEN_THREAD) {
        openSdkLocalDatabase(databaseName)
    }
    try {
        SeldaroSDK.init {
            setAppId(SeldaroAiIdentity.APP_ID)
            setApiBaseUrl(resolveServerUrl(config))
            setBrandSeedColor(SeldaroAiIdentity.BRAND_SEED_COLOR)
            setEnv(resolveEnvironment(config))
            // The SDK's own database, never the app's.
            localDatabase(sdkDatabaseConfig(databaseName))
            modules {
                +storageModule
                +coreModule
                +communicationModule
                extraModules.forEach { +it }
                appModules().forEach { +it }
            }
        }
    } catch (e: SdkAlreadyInitializedException) {
        // An earlier caller in this process already started the SDK; keep using that graph.
        Logger.i(SDK_INIT_TAG, "Seldaro SDK already initialised in this process; reusing the live graph")
    } finally {
        // The clock starts after init has finished, so this counts only how long the open
        // outlasted the graph build; near 0 ms means the open finished first.
        val waitStarted = TimeSource.Monotonic.markNow()
        // This runs in finally, so the opener thread is waited for even when init throws something
        // other than SdkAlreadyInitializedException.
        databaseOpen.join()
        Logger.i(SDK_INIT_TAG, "Waited ${waitStarted.elapsedNow().inWholeMilliseconds} ms for the SDK local database")
    }
}

private const val SDK_INIT_TAG = "SdkInit"

// Schema version of the SDK's local database.
const val SDK_DB_VERSION = 1

// Name for the SDK store: the configured one, or [SeldaroAiIdentity.SDK_DB_NAME] when none is configured
// or the configured name belongs to the app's own storage.
internal fun resolveSdkDatabaseName(config: AppStartupConfig): String {
    // A null config, a null name and a whitespace-only name all become empty here; " models "
    // trims to "models", which is then reserved.
    val requested = config.databaseConfig?.name.orEmpty().trim()
    return when {
        requested.isEmpty() -> SeldaroAiIdentity.SDK_DB_NAME
        // The match is exact and case-sensitive after trimming.
        requested in SeldaroAiIdentity.RESERVED_DB_NAMES -> {
            Logger.e(
                SDK_INIT_TAG,
                "databaseConfig.name '$requested' belongs to the app's own storage; opening the SDK " +
                    "store as '${SeldaroAiIdentity.SDK_DB_NAME}' instead",
            )
            SeldaroAiIdentity.SDK_DB_NAME
        }
        else -> requested
    }
}

// Name of the thread that opens the SDK's local database.
private const val SDK_DB_OPEN_THREAD = "seldaro-sdk-db-open"

// Opens the SDK's local database under [name]. Failures are logged and reported as false, not thrown.
internal fun openSdkLocalDatabase(
    name: String,
    open: (String) -> Unit = { AppDatabase.shared().createDb(it) },
): Boolean {
    val started = TimeSource.Monotonic.markNow()
    return try {
        open(name)
        val elapsedMs = started.elapsedNow().inWholeMilliseconds
        Logger.i(SDK_INIT_TAG, "SDK local database '$name': createDb returned in $elapsedMs ms")
        true
    } catch (t: Throwable) {
        Logger.e(
            SDK_INIT_TAG,
            "SDK local database '$name' failed to open; SDK reads will come back empty " +
                "(signed-in users may be sent to workspace setup): ${t.message}",
            t,
        )
        false
    }
}

// The configured server URL, or [SeldaroAiIdentity.DEFAULT_SERVER] when it is missing or blank.
internal fun resolveServerUrl(config: AppStartupConfig): String =
    config.serverUrl?.takeIf { it.isNotBlank() } ?: SeldaroAiIdentity.DEFAULT_SERVER

/**
 * The environment is passed through unchanged, with no default applied here.
 */
internal fun resolveEnvironment(config: AppStartupConfig): Environment = config.environment
