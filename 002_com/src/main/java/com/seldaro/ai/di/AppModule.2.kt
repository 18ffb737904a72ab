package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.workspace.WorkspaceState
import io.ktor.client.plugins.HttpTimeoutConfig
import org.koin.dsl.module

/**
 * Registers the data-layer singletons.
 */
val dataModule = module {
    single {
        DatabaseFactory().provideDatabase().apply {
            // Unlike the FTS step below, a failure here is not caught, so creating the database
            // singleton fails.
            vectorIndex.ensureSchema()
            // The FTS5 index is optional: a failure creating it is ignored.
            runCatching { ftsSetup.ensureSchema() }
        }
    }
    // Taken from the database singleton, so these are the same instances whose schemas were
    // ensured above.
    single { get<SeldaroDatabase>().ftsSetup }
    single { get<SeldaroDatabase>().vectorIndex }
    single { AppDataRepository(get()) }
    single { Settings() }
    single { ServerHealthRegistry() }
    single { ServerControl(get()) }
    single { Telemetry(enabled = DebugBuild.ENABLED, sink = Telemetry.resolveDefaultSink()) }
    single { CommandRegistry(get(), get()) }
    single { WorkspaceState(get()) }
}

/**
 * HTTP timeouts for inference calls: no overall request limit, a 5-minute socket idle limit
 * and a 30-second connect limit.
 */
private fun HttpTimeoutConfig.configureHttpTimeout() {
    requestTimeoutMillis = Long.MAX_VALUE
    // A long streamed reply is cut off only when no data arrives for 300 000 ms.
    socketTimeoutMillis = 300_000
    connectTimeoutMillis = 30_000
}
