package com.seldaro.ai.di

import com.seldaro.ai.agent.AgentExecutionSwitch
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.ExecutionServices
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService
import com.seldaro.ai.workspace.WorkspaceState
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.mp.KoinPlatform

/**
 * Builds the tool registry. Dependencies taken with get must be bound or creation throws; web,
 * pack and retriever services may be absent and pass through as null.
 */
private fun createAgentToolRegistry(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): AgentToolRegistry {
    val fileSystem = scope.get<FileSystem>()
    val processRunner = scope.get<ProcessRunner>()
    val dataRepository = scope.get<AppDataRepository>()
    val packService = scope.get<com.seldaro.ai.mcp.ContextPackService>()
    val editStaging = scope.get<EditStagingInterceptor>()
    // Looked up by its full function type, so this signature must match the bound lambda exactly
    // or resolution fails.
    val selectDirectory = scope.get<(String, String?, () -> Unit, (String?) -> Unit, (() -> Unit)?) -> Unit>()
    val selectFiles = scope.get<(String, String?, Boolean, (List<String>) -> Unit) -> Unit>()
    val ddgSearch = scope.getOrNull<DuckDuckGoSearch>()
    val pageFetcher = scope.getOrNull<PageFetcher>()
    val webSearch = scope.getOrNull<WebSearchService>()
    val webResearch = scope.getOrNull<WebResearchService>()
    val registry = scope.get<AIProviderRegistry>()
    // Reads currentProvider on each call, so a provider switched after this registry is built is
    // still seen.
    val getProvider: () -> AIProvider? = { registry.currentProvider.value }
    val packExecutor = scope.getOrNull<PackToolExecutor>()
    // Optional; null when no retriever is bound.
    val retriever = scope.getOrNull<com.seldaro.ai.agent.ConversationRetriever>()
    return AgentToolRegistry(
        fileSystem = fileSystem,
        processRunner = processRunner,
        dataRepository = dataRepository,
        editStaging = editStaging,
        selectDirectory = selectDirectory,
        selectFiles = selectFiles,
        ddgSearch = ddgSearch,
        pageFetcher = pageFetcher,
        webSearch = webSearch,
        webResearch = webResearch,
        getProvider = getProvider,
        getCurrentModelId = {
            runCatching {
                // Resolved from the global Koin on every call rather than when the registry is
                // built, so the registry never holds an AgentViewModel; "" when it cannot be
                // resolved.
                KoinPlatform.getKoin()
                    .get<com.seldaro.ai.viewmodel.AgentViewModel>().selectedModel.value
            }.getOrDefault("")
        },
        getActiveResearchDepth = {
            runCatching {
                // DEEP only when the current conductor trace is classed RESEARCH; otherwise null,
                // which also covers no trace or a failed lookup.
                val trace = KoinPlatform.getKoin()
                    .get<com.seldaro.ai.viewmodel.AgentViewModel>().conductorTrace.value
                val tc = trace?.taskClass
                if (tc == com.seldaro.ai.ai.routing.TaskClass.RESEARCH)
                    com.seldaro.ai.web.ResearchDepth.DEEP else null
            }.getOrNull()
        },
        packExecutor = packExecutor,
        retriever = retriever,
        getActiveSessionId = {
            runCatching {
                // Null when no AgentViewModel can be resolved or no session is active.
                KoinPlatform.getKoin()
                    .get<com.seldaro.ai.viewmodel.AgentViewModel>().activeSessionId.value
            }.getOrNull()
        },
        getLinkedBusinessId = {
            runCatching {
                // Looked up at call time; "" when the repository or its business cannot be read.
                scope.get<BusinessRepository>().myBusiness.value.id
            }.getOrDefault("")
        },
        getMyBusinessRootId = {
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
        packService = packService,
    )
}

/** Summarizer for older conversation turns. */
private fun createConversationSummarizer(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): com.seldaro.ai.agent.ConversationSummarizer =
    com.seldaro.ai.agent.ConversationSummarizer(
        scope.get<AIProviderRegistry>(),
        // Optional; null when no local specialist router is bound.
        scope.getOrNull<com.seldaro.ai.ai.LocalSpecialistRouter>(),
    )

/**
 * The agent loop for the in-app tool surface.
 */
private fun createAgentLoop(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): AgentLoop =
    AgentLoop(
        toolRegistry = scope.catalogLeafOrFallback(ToolSurfaceId.IN_APP),
        executionContextFactory = { agent ->
            ExecutionContext(
                surface = ToolSurfaceId.IN_APP,
                principal = Principal.localDesktop(ToolSurfaceId.IN_APP),
                agent = agent,
                services = ExecutionServices(
                    // Null when no audit sink is bound.
                    auditSink = scope.getOrNull<ToolAuditSink>(),
                    // Runs stay enabled when no AgentExecutionSwitch is bound.
                    isRunEnabled = { scope.getOrNull<AgentExecutionSwitch>()?.isEnabled() ?: true },
                ),
            )
        },
        // Current tool catalog version; 0 when no catalog is bound.
        catalogVersionProvider = { scope.getOrNull<ToolCatalog>()?.version?.value ?: 0L },
    ).apply {
        // Optional hook registry; null when none is bound.
        hookRegistry = scope.getOrNull()
        // Optional resource index block; null when no ContextSurfaceToolProvider is bound.
        resourceIndexProvider = { query ->
            scope.getOrNull<com.seldaro.ai.agent.ContextSurfaceToolProvider>()
                ?.resourceIndexBlock(query)
        }
    }

/**
 * The router only ever sees the models the download controller reports as installed.
 */
private fun createAutoRouter(scope: org.koin.core.scope.Scope, params: org.koin.core.parameter.ParametersHolder): AutoRouter =
    AutoRouter(installedModels = scope.get<com.seldaro.ai.engine.ModelDownloadController>().installed)
