/*
 * Binds the data-layer singletons in Koin. These are the database built from a driver factory, the
 * FTS and vector indices, the repository built on the database and FtsSetup, and the
 * settings-backed services that all share one Settings instance.
 */
package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerHealthRegistryImpl
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.telemetry.TelemetryImpl
import com.seldaro.ai.workspace.WorkspaceState
import io.ktor.client.HttpClient
import org.koin.dsl.module

/**
 * Registers the data-layer singletons.
 *
 * HttpClient and DatabaseDriverFactory are not declared in this module; another loaded module has
 * to provide them, or resolving Telemetry or SeldaroDatabase fails the first time it is requested.
 * ServerControl is bound by the platform module.
 */
val dataModule = module {
    // Each single is built lazily on first request, then that one instance is shared by every
    // consumer.
    single<SeldaroDatabase> {
        // Created the first time SeldaroDatabase is requested, for example when AppDataRepository
        // is built.
        createDatabase(get<DatabaseDriverFactory>())
    }
    // FtsSetup and VectorIndex create their schemas on first use; the FTS5 index is optional.
    single<FtsSetup> { FtsSetup() }
    // VectorIndex is bound here but not passed to the repository; other modules receive it by
    // type.
    single<VectorIndex> { VectorIndex() }
    single<AppDataRepository> {
        // Receives the same FtsSetup singleton declared above, not a separate copy.
        AppDataRepositoryImpl(get<SeldaroDatabase>(), get<FtsSetup>())
    }
    // One Settings instance backs Telemetry, CommandRegistry and WorkspaceState, so keys written
    // by one are visible to the others.
    single<Settings> { Settings() }
    single<ServerHealthRegistry> { ServerHealthRegistryImpl() }
    single<Telemetry> { TelemetryImpl(get<HttpClient>(), get<Settings>()) }
    single { CommandRegistry(get<Settings>()) }
    single { WorkspaceState(get<Settings>()) }
}
