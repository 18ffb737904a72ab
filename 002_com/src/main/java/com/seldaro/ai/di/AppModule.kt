package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.commands.CommandRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.NoopServerControl
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerHealthRegistryImpl
import com.seldaro.ai.telemetry.Telemetry
import com.seldaro.ai.telemetry.TelemetryImpl
import com.seldaro.ai.workspace.WorkspaceState
import com.seldaro.auth.di.authModule
import com.seldaro.business.di.businessModule
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.module

// Storage
const val CONVERSATION_EMBEDDINGS = "conversation_embeddings"

private const val SELDARO_API_HOST = "api.service.example"

/**
 * HttpClient and DatabaseDriverFactory are not declared in this module; another loaded module has
 * to provide them, or resolving Telemetry or SeldaroDatabase fails the first time it is requested.
 */
val dataModule = module {
    // Each single is built lazily on first request, then that one instance is shared by every
    // consumer.
    single<SeldaroDatabase> {
        createDatabase(get<DatabaseDriverFactory>())
    }
    single<FtsSetup> { FtsSetup() }
    single<VectorIndex> { VectorIndex() }
    single<AppDataRepository> {
        // Receives the same FtsSetup singleton declared above, not a separate copy.
        AppDataRepositoryImpl(get<SeldaroDatabase>(), get<FtsSetup>())
    }
    // One Settings instance backs Telemetry, CommandRegistry and WorkspaceState, so keys written
    // by one are visible to the others.
    single<Settings> { Settings() }
    single<ServerHealthRegistry> { ServerHealthRegistryImpl() }
    // Default binding; a ServerControl definition in a module listed later in appModules()
    // replaces it when Koin allows overriding.
    single<ServerControl> { NoopServerControl() }
    single<Telemetry> { TelemetryImpl(get<HttpClient>(), get<Settings>()) }
    single { CommandRegistry(get<Settings>()) }
    single { WorkspaceState(get<Settings>()) }
}

val aiModule = module {

}

val hostedProviderModule = module {

}

val indexerModule = module {

}

val mcpModule = module {

}

val integrationsModule = module {

}

val engineModule = module {

}

val knowledgeModule = module {

}

val subscriptionModule = module {

}

val meshModule = module {

}

val agentModule = module {

}

const val PREF_STAGE_EDITS = "stage_edits_for_review"

val packsModule = module {

}

val toolCatalogModule = module {

}

val marketplaceModule = module {

}

val viewModelModule = module {

}

val orgPolicyModule = module {

}

val adminModule = module {

}

val commerceModule = module {

}

/**
 * Resolves the catalog-backed registry for [surface], filtered by the current
 * platform. When no [ToolCatalog] is available, falls back to [AgentToolRegistry].
 */
fun Scope.catalogLeafOrFallback(surface: ToolSurfaceId): ToolRegistry =
    getOrNull<ToolCatalog>()?.let { CatalogToolRegistry(it, surface, currentPlatformId()) { null } }
        ?: get<AgentToolRegistry>()

/**
 * Top-level module list. The SDK auth and business modules come first and the
 * platform module last.
 */
fun appModules(): List<Module> = listOf(
    authModule,
    businessModule,
    dataModule,
    hostedProviderModule,
    aiModule,
    engineModule,
    indexerModule,
    integrationsModule,
    mcpModule,
    knowledgeModule,
    subscriptionModule,
    meshModule,
    agentModule,
    packsModule,
    toolCatalogModule,
    marketplaceModule,
    orgPolicyModule,
    adminModule,
    commerceModule,
    viewModelModule,
    platformModule()
)
