package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentOrchestrator
import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.newPendingEdit
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.onboarding.RepoOnboardingService
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.mp.KoinPlatform

// This part of the module holds private factories for the agent services. Each one
// takes the Koin scope and builds a single service from the objects it resolves.

private fun createEditStagingInterceptor(scope: Scope, p: ParametersHolder): EditStagingInterceptor {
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
        override suspend fun stage(filePath: String, originalContent: String?, newContent: String, rationale: String): String {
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
    parentToolDispatcherProvider = { scope.get<ToolDispatcher>() },
    repository = scope.get<AppDataRepository>(),
    hookRegistryProvider = { scope.getOrNull<HookRegistry>() },
    metricsProvider = { scope.getOrNull<McpMetrics>() },
    projectPathProvider = {
        runCatching { KoinPlatform.getKoin().scopeRegistry.rootScope.getOrNull<WorkspaceState>()?.activeProjectPath?.value }.getOrNull()
    },
)

// Closure shim: captures the SubAgentRunner and routes sub-task calls through it.
private fun createSubAgentToolRunner(scope: Scope, p: ParametersHolder): suspend (String, List<String>, Int, String) -> String {
    val runner = scope.get<SubAgentRunner>()
    return { prompt, readFiles, maxToolCalls, parentModel -> runner.run(prompt, readFiles, maxToolCalls, parentModel = parentModel) }
}

private fun createSubAgentOrchestrator(scope: Scope, p: ParametersHolder) = SubAgentOrchestrator(
    agentRegistry = scope.get<AgentRegistry>(),
    stepExecutor = subAgentStepExecutor(scope.get<SubAgentRunner>()),
)

private fun createSubAgentPlanRunner(scope: Scope, p: ParametersHolder): suspend (SubAgentPlan, Int, String) -> List<StepResult> {
    val orchestrator = scope.get<SubAgentOrchestrator>()
    // The tool registry is looked up each time a plan runs, not when this runner is created.
    return { plan, maxToolCalls, parentModel ->
        orchestrator.execute(plan, scope.get<AgentToolRegistry>(), maxToolCalls, parentModel = parentModel)
    }
}

/**
 * Semantic search and process running are optional; a missing binding passes null.
 */
private fun createContextPackService(scope: Scope, p: ParametersHolder) = ContextPackService(
    repository = scope.get<AppDataRepository>(),
    semanticSearch = scope.getOrNull<SemanticSearch>(),
    processRunner = scope.getOrNull<ProcessRunner>(),
)

private fun createRepoOnboardingService(scope: Scope, p: ParametersHolder) = RepoOnboardingService(
    contextPackService = scope.get<ContextPackService>(),
)
