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
import com.seldaro.storage.di.storageModule
import kotlin.time.TimeSource
import org.koin.core.module.Module

private const val SDK_INIT_TAG = "SdkInit"

/** Daemon thread the SDK database is opened on — see [startOffCallingThread]. */
private const val SDK_DB_OPEN_THREAD = "seldaro-sdk-db-open"

/** Start the Seldaro SDK; a second call in the same process reuses the live graph. */
fun initSeldaroSdk(
    config: AppStartupConfig,
    extraModules: List<Module> = emptyList(),
) {
    // Open the SDK's own .db on a worker thread while Koin starts up on this one.
    val sdkDatabaseName = resolveSdkDatabaseName(config)
    // The worker starts before the try, so the finally can join it on every exit, and the open
    // runs alongside Koin startup.
    val sdkDbOpened =
        startOffCallingThread(SDK_DB_OPEN_THREAD) { openSdkLocalDatabase(sdkDatabaseName) }
    try {
        SeldaroSDK.init {
            appId = SeldaroAiIdentity.APP_ID
            apiBaseUrl = resolveServerUrl(config)
            brandSeedColor = SeldaroAiIdentity.BRAND_SEED_COLOR
            env = resolveEnvironment(config)
            modules {
                +storageModule
                +coreModule
                +communicationModule
                extraModules.forEach { +it }
                appModules().forEach { +it }
            }
        }
    } catch (_: SdkAlreadyInitializedException) {
        // The process already owns a live SDK graph; reuse it instead of starting Koin again.
        Logger.i(
            SDK_INIT_TAG,
            "Seldaro SDK already initialised in this process; reusing the live graph",
        )
        // This path still joins the worker in the finally, so the database from this call's config
        // is opened even when the graph is reused.
        return
    } finally {
        // Runs on every path out of the `try`, so the worker is always joined.
        val bootClock = TimeSource.Monotonic.markNow()
        // This blocks the caller until the open finishes. Its Boolean result is dropped, so a
        // failed open shows only in the log.
        sdkDbOpened.join()
        Logger.i(
            SDK_INIT_TAG,
            "Waited ${bootClock.elapsedNow().inWholeMilliseconds} ms for the SDK local database",
        )
    }
}

/**
 * The database name the SDK's [openSdkLocalDatabase] should open — without colliding with
 * the app's own storage.
 *
 * The app owns [SeldaroAiIdentity.RESERVED_DB_NAMES]. A blank name, or a name that collides
 * with one of those, falls back to [SeldaroAiIdentity.SDK_DB_NAME]; a collision is logged.
 */
internal fun resolveSdkDatabaseName(config: AppStartupConfig): String =
    when (val requested = config.databaseConfig?.name.orEmpty().trim()) {
        "" -> SeldaroAiIdentity.SDK_DB_NAME
        in SeldaroAiIdentity.RESERVED_DB_NAMES -> {
            // The match is exact and case-sensitive after trimming. For example, " models "
            // becomes "models" and falls back to seldaro-ai-sdk.db, but "Models" is used as given.
            Logger.e(
                SDK_INIT_TAG,
                "databaseConfig.name '$requested' belongs to the app's own storage; " +
                    "opening the SDK store as '${SeldaroAiIdentity.SDK_DB_NAME}' instead",
            )
            SeldaroAiIdentity.SDK_DB_NAME
        }
        else -> requested
    }

/**
 * Open the SDK's own local `.db` file up front.
 *
 * This is a best-effort early load: any failure is logged and reported as `false`
 * instead of being thrown.
 */
internal fun openSdkLocalDatabase(
    name: String,
    open: (String) -> Unit = { AppDatabase.shared().createDb(it) },
): Boolean {
    // The timing covers only the open call, not the thread start-up.
    val clock = TimeSource.Monotonic.markNow()
    return try {
        open(name)
        Logger.i(
            SDK_INIT_TAG,
            "SDK local database '$name': createDb returned in " +
                "${clock.elapsedNow().inWholeMilliseconds} ms",
        )
        true
    } catch (t: Throwable) {
        Logger.e(
            SDK_INIT_TAG,
            "SDK local database '$name' failed to open; " +
                "SDK reads will come back empty (signed-in users may be sent to workspace setup): " +
                t.message,
            t,
        )
        false
    }
}

/** The configured server URL, or [SeldaroAiIdentity.DEFAULT_SERVER] when it is missing or blank. */
fun resolveServerUrl(config: AppStartupConfig): String =
    config.serverUrl?.takeIf { it.isNotBlank() } ?: SeldaroAiIdentity.DEFAULT_SERVER

/**
 * The environment is passed through unchanged, with no blank or default fallback like the server
 * URL has.
 */
fun resolveEnvironment(config: AppStartupConfig): Environment = config.environment
