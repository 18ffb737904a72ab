/*
 * Wires the mesh control channel and the agent services into Koin; most agent definitions delegate
 * to private factories that take the scope. The sub-agent pieces form a chain. One SubAgentRunner
 * backs both the sub-task lambda and the orchestrator, and the orchestrator backs the plan lambda.
 * Both lambdas are injected into AgentToolRegistry, which AgentLoop uses when no ToolCatalog is
 * bound. Values that change at runtime are read through lambdas at call time rather than captured
 * once. These include settings flags, the current provider, the selected model, the session, the
 * business and the active project.
 */
package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentExecutionSwitch
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsCheckpoint
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentOrchestrator
import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.ToolAuditBuffer
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.agent.newPendingEdit
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mesh.WebSocketMeshControlChannel
import com.seldaro.ai.onboarding.RepoOnboardingService
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService
import com.seldaro.ai.workspace.WorkspaceState
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.mesh.transport.MeshControlChannel
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

// Koin wiring for the mesh and agent singletons.

val meshModule: Module = module {
    // Both arguments are resolved by their parameter types from other modules when the channel is
    // first requested.
    single<MeshControlChannel> { WebSocketMeshControlChannel(httpClient = get(), credentialStorage = get()) }
}

val agentModule: Module = module {
    // One store instance is shared by the checkpoint and the edit-staging interceptor, so both
    // work on the same set of pending edits.
    single { PendingEditsStore() }
    // Built from the same PendingEditsStore singleton, plus FileSystem and PlatformProvider; this
    // module does not declare those two, so they must be bound elsewhere.
    single {
        PendingEditsCheckpoint(
            store = get<PendingEditsStore>(),
            filesystem = get<FileSystem>(),
            platform = get<PlatformProvider>(),
        )
    }
    // The cast registers this definition under ToolAuditSink, so lookups must ask for
    // ToolAuditSink; asking for ToolAuditBuffer will not resolve.
    single { ToolAuditBuffer() as ToolAuditSink }
    single {
        val settings = get<com.russhwolf.settings.Settings>()
        // The lambda reads settings on every check, so toggling the flag applies without
        // rebuilding the singleton. A missing key means enabled.
        AgentExecutionSwitch(
            enabled = {
                settings.getBoolean(
                    "agent_execution_enabled",
                    true,
                )
            },
        )
    }
    single {
        val storage = get<com.seldaro.ai.platform.CredentialStorage>()
        // getOrNull lets the credential store be built with a null audit sink if no ToolAuditSink
        // is registered.
        com.seldaro.ai.agent.McpClientCredentialStore(
            credentialStorage = storage,
            now = { kotlin.time.Clock.System.now().toEpochMilliseconds() },
            audit = getOrNull<com.seldaro.ai.agent.ToolAuditSink>(),
        )
    }
    single {
        val settings = get<com.russhwolf.settings.Settings>()
        // Retention is read on each call, so changes apply to later pruning. An unset key falls
        // back to 500.
        com.seldaro.ai.agent.AgentRunStore(
            repository = get<com.seldaro.ai.db.AppDataRepository>(),
            fileSystem = get<com.seldaro.ai.platform.FileSystem>(),
            platformProvider = get<com.seldaro.ai.platform.PlatformProvider>(),
            retentionLimit = {
                settings
                    .getInt(
                        "agent_runs_retention",
                        500,
                    )
            },
        )
    }
    // Gets the same AppDataRepository singleton as AgentRunStore.
    single { com.seldaro.ai.ai.UsageRecorder(get<com.seldaro.ai.db.AppDataRepository>()) }
    // Kotlin objects are bound under their interface types so consumers depend only on the
    // interface.
    single<com.seldaro.ai.ai.SavingsCalculator> { com.seldaro.ai.ai.SavingsCalculator }
    // Bound under AgentRegistry, the type that createSubAgentOrchestrator asks for.
    single<com.seldaro.ai.agent.AgentRegistry> { com.seldaro.ai.agent.AgentRegistryImpl() }
    // Takes no dependencies and is resolved by its own class.
    single { com.seldaro.ai.agent.ComputeAgentSubmitter() }
    // Koin resolves the reader when this singleton is first requested.
    single { com.seldaro.ai.agent.HookRegistry(get<com.seldaro.ai.platform.ProcessRunner>(), get<com.seldaro.ai.agent.HooksFileReader>()) }
    // The hooks and annotations file readers and the writer are bound by the platform module.
    single {
        com.seldaro.ai.agent.AnnotationsService(
            reader = get<com.seldaro.ai.agent.AnnotationsFileReader>(),
            writer = get<com.seldaro.ai.agent.AnnotationsFileWriter>(),
        )
    }
    // Like HookRegistry, it receives the shared ProcessRunner singleton.
    single { com.seldaro.ai.agent.SelfVerifier(get<com.seldaro.ai.platform.ProcessRunner>()) }
    // Built from the shared PendingEditsStore and the Settings singleton declared in the data
    // module.
    single<EditStagingInterceptor> { createEditStagingInterceptor(this, it) }
    // This single SubAgentRunner is captured by both the sub-task lambda and the orchestrator's
    // executor.
    single<SubAgentRunner> { createSubAgentRunner(this, it) }
    // Function-typed singles: the sub-task runner handed to the tools and the plan runner.
    single<suspend (String, List<String>, Int, String?) -> String> { createSubAgentToolRunner(this, it) }
    // Koin builds these definitions lazily, so their order in the module doesn't matter; each
    // dependency only has to be bound by the time it is first requested.
    single<SubAgentOrchestrator> { createSubAgentOrchestrator(this, it) }
    // Also keyed by its function type; it calls the orchestrator with whatever tool registry is
    // current at each run.
    single<suspend (SubAgentPlan, Int, String?) -> List<StepResult>> { createSubAgentPlanRunner(this, it) }
    single<ContextPackService> { createContextPackService(this, it) }
    // Shares the ContextPackService singleton that the tool registry also receives.
    single<RepoOnboardingService> { createRepoOnboardingService(this, it) }
    // Building this registry first resolves both function-typed singles, which in turn builds the
    // SubAgentRunner and the orchestrator.
    single<AgentToolRegistry> { createAgentToolRegistry(this, it) }
    single<ConversationSummarizer> { createConversationSummarizer(this, it) }
    // Uses the catalog registry for the in-app surface when a ToolCatalog is bound, and otherwise
    // the AgentToolRegistry above.
    single<AgentLoop> { createAgentLoop(this, it) }
    // Depends on ModelDownloadController from the engine module.
    single<AutoRouter> { createAutoRouter(this, it) }
}

/**
 * Resolves the catalog-backed registry for [surface], filtered by the current
 * platform. When no [ToolCatalog] is available, falls back to [AgentToolRegistry].
 */
fun Scope.catalogLeafOrFallback(surface: ToolSurfaceId): ToolRegistry =
    getOrNull<ToolCatalog>()?.let { CatalogToolRegistry(it, surface, currentPlatformId()) { null } }
        ?: get<AgentToolRegistry>()

// This part of the module holds private factories for the agent services. Each one
// takes the Koin scope and builds a single service from the objects it resolves.

private fun createEditStagingInterceptor(scope: Scope, p: ParametersHolder): EditStagingInterceptor {
    // Koin calls this factory once for the single, so one interceptor object and its resolved
    // store serve every caller.
    return object : EditStagingInterceptor {
        /**
         * Both dependencies are resolved once, when the interceptor object is created.
         */
        private val store = scope.get<PendingEditsStore>()
        private val settings = scope.get<Settings>()
        /**
         * Staging stays on unless the setting has been stored as false.
         */
        override fun isStagingEnabled(): Boolean =
            settings.getBoolean("stage_edits_for_review", true)
        /**
         * Creates the edit, stages it in the shared store and returns a message. take(8) leaves an
         * id of 8 or fewer characters whole and cuts a longer one to its first 8.
         */
        override suspend fun stage(filePath: String, originalContent: String?, newContent: String, rationale: String?): String {
            // newPendingEdit builds the record, including its id. Storing it is what lets
            // readStaged find it while its status is still Pending.
            val edit = newPendingEdit(filePath, originalContent, newContent, rationale)
            store.stage(edit)
            // Only the first 8 characters of the edit id appear in the message.
            return "Staged edit to $filePath — see Refactor Preview to apply or revert. (id=${edit.id.take(8)})"
        }
        // Latest still-pending staged content for the file, if any.
        override suspend fun readStaged(filePath: String): String? =
            store.edits.value.lastOrNull { it.filePath == filePath && it.status == PendingEdit.Status.Pending }?.newContent
    }
}

/**
 * The dispatcher, hooks, metrics and project path are passed as lambdas, so they are resolved on
 * each call rather than when the runner is built. Hooks and metrics may be null, and any failure
 * reading the project path also yields null instead of throwing.
 */
private fun createSubAgentRunner(scope: Scope, p: ParametersHolder) = SubAgentRunner(
    providerRegistry = scope.get<AIProviderRegistry>(),
    toolDispatcherProvider = { scope.get<ToolDispatcher>() },
    repository = scope.get<AppDataRepository>(),
    hookRegistryProvider = { scope.getOrNull<HookRegistry>() },
    metricsProvider = { scope.getOrNull<McpMetrics>() },
    activeProjectPathProvider = {
        runCatching { KoinPlatform.getKoin().getOrNull<WorkspaceState>()?.activeProjectPath?.value }.getOrNull()
    },
)

// Closure shim: captures the SubAgentRunner and routes sub-task calls through it.
private fun createSubAgentToolRunner(scope: Scope, p: ParametersHolder): suspend (String, List<String>, Int, String?) -> String {
    // Resolved once, so the returned lambda keeps this runner for the life of the singleton.
    val runner = scope.get<SubAgentRunner>()
    // The first three arguments are passed in order, and parentModel is passed by name.
    return { prompt, readFiles, maxToolCalls, parentModel -> runner.run(prompt, readFiles, maxToolCalls, parentModel = parentModel) }
}

/**
 * The executor wraps the same SubAgentRunner singleton that the sub-task lambda uses.
 */
private fun createSubAgentOrchestrator(scope: Scope, p: ParametersHolder) = SubAgentOrchestrator(
    agentRegistry = scope.get<AgentRegistry>(),
    executor = RunnerStepExecutor(scope.get<SubAgentRunner>()),
)

private fun createSubAgentPlanRunner(scope: Scope, p: ParametersHolder): suspend (SubAgentPlan, Int, String?) -> List<StepResult> {
    // The orchestrator is resolved once, when the lambda is created.
    val orchestrator = scope.get<SubAgentOrchestrator>()
    // The tool registry is looked up each time a plan runs, not when this runner is created.
    return { plan, maxToolCalls, parentModel ->
        orchestrator.execute(plan, scope.get<AgentToolRegistry>(), maxToolCalls, parentModel = parentModel)
    }
}

/**
 * Process running is optional; a missing binding passes null.
 */
private fun createContextPackService(scope: Scope, p: ParametersHolder) = ContextPackService(
    repository = scope.get<AppDataRepository>(),
    processRunner = scope.getOrNull<ProcessRunner>(),
)

private fun createRepoOnboardingService(scope: Scope, p: ParametersHolder) = RepoOnboardingService(
    contextPackService = scope.get<ContextPackService>(),
)

/**
 * Builds the tool registry. Dependencies taken with get must be bound or creation throws; web,
 * pack and retriever services may be absent and pass through as null.
 */
private fun createAgentToolRegistry(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): AgentToolRegistry {
    val fileSystem = scope.get<FileSystem>()
    val processRunner = scope.get<ProcessRunner>()
    val dataRepository = scope.get<AppDataRepository>()
    val packService = scope.get<com.seldaro.ai.mcp.ContextPackService>()
    // This is the same interceptor singleton, so edits staged through it land in the shared
    // PendingEditsStore.
    val editStaging = scope.get<EditStagingInterceptor>()
    // The four web services are optional and independent; any of them may be null while the others
    // are present.
    val ddgSearch = scope.getOrNull<DuckDuckGoSearch>()
    val pageFetcher = scope.getOrNull<PageFetcher>()
    val webSearch = scope.getOrNull<WebSearchService>()
    val webResearch = scope.getOrNull<WebResearchService>()
    // The provider registry is resolved once here; only its current provider is read lazily below.
    val registry = scope.get<AIProviderRegistry>()
    // Reads currentProvider on each call, so a provider switched after this registry is built is
    // still seen.
    val getProvider: () -> AIProvider? = { registry.currentProvider.value }
    // Optional; when no executor is bound, the registry gets null for packToolExecutor.
    val packExecutor = scope.getOrNull<PackToolExecutor>()
    // Optional; null when no retriever is bound.
    val retriever = scope.getOrNull<com.seldaro.ai.agent.ConversationRetriever>()
    // Most suppliers below wrap their lookups in runCatching and fall back to "" or null, so a
    // missing view model or business does not throw into the registry. activeDirectoryIdSupplier
    // has no such wrapper, so a failed lookup there reaches its caller.
    return AgentToolRegistry(
        fileSystem = fileSystem,
        processRunner = processRunner,
        repository = dataRepository,
        editStagingInterceptor = editStaging,
        taskRunner = scope.get<suspend (String, List<String>, Int, String?) -> String>(),
        planRunner = scope.get<suspend (SubAgentPlan, Int, String?) -> List<StepResult>>(),
        webSearch = ddgSearch,
        pageFetcher = pageFetcher,
        webService = webSearch,
        researchService = webResearch,
        providerSupplier = getProvider,
        modelSupplier = {
            runCatching {
                // Resolved from the global Koin on every call rather than when the registry is
                // built, so the registry never holds an AgentViewModel; "" when it cannot be
                // resolved.
                KoinPlatform.getKoin()
                    .get<com.seldaro.ai.viewmodel.AgentViewModel>().selectedModel.value
            }.getOrDefault("")
        },
        researchDepthHint = {
            runCatching {
                // DEEP only when the current conductor trace is classed RESEARCH; otherwise null,
                // which also covers no trace or a failed lookup.
                val trace = KoinPlatform.getKoin()
                    .get<com.seldaro.ai.viewmodel.AgentViewModel>().conductorTrace.value
                // A null trace gives null evidence, which is not RESEARCH, so the result is null.
                val tc = trace?.evidence
                if (tc == com.seldaro.ai.ai.routing.TaskClass.RESEARCH)
                    com.seldaro.ai.web.ResearchDepth.DEEP else null
            }.getOrNull()
        },
        packToolExecutor = packExecutor,
        conversationRetriever = retriever,
        conversationIdSupplier = {
            runCatching {
                // Null when no AgentViewModel can be resolved or no session is active.
                KoinPlatform.getKoin()
                    .get<com.seldaro.ai.viewmodel.AgentViewModel>().activeSessionId.value
            }.getOrNull()
        },
        conversationBusinessIdSupplier = {
            runCatching {
                // Looked up at call time; "" when the repository or its business cannot be read.
                scope.get<BusinessRepository>().myBusiness.value.id
            }.getOrDefault("")
        },
        activeDirectoryIdSupplier = {
            // Returns null when no project path is active or no indexed directory owns it.
            val koin = KoinPlatform.getKoin()
            val activePath = koin.get<WorkspaceState>().activeProjectPath.value
            if (activePath == null) {
                null
            } else {
                // Directories are fetched again on each call, so the owning root follows the
                // current index.
                com.seldaro.ai.workspace.WorkspaceState.ownerRoot(
                    activePath,
                    koin.get<AppDataRepository>().fetchAllDirectories(),
                ) { it.path }?.id
            }
        },
        contextPackService = packService,
    )
}

/** Summarizer for older conversation turns. */
private fun createConversationSummarizer(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): com.seldaro.ai.agent.ConversationSummarizer =
    com.seldaro.ai.agent.ConversationSummarizer(
        scope.get<AIProviderRegistry>(),
    )

/**
 * The agent loop for the in-app tool surface.
 */
private fun createAgentLoop(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): AgentLoop =
    AgentLoop(
        toolRegistry = scope.catalogLeafOrFallback(ToolSurfaceId.IN_APP),
    ).apply {
        // Optional hook registry; null when none is bound.
        hookRegistry = scope.getOrNull()
    }

/**
 * The router only ever sees the models the download controller reports as installed.
 */
private fun createAutoRouter(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): AutoRouter =
    AutoRouter(installedModels = scope.get<com.seldaro.ai.engine.ModelDownloadController>().installed)
