package com.seldaro.ai.viewmodel

import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope

/**
 * Builds a context pack for [query], scoped to the active workspace
 * project (or no scope when there's no active project).
 */
class AgentViewModelPackLambda(private val svc: ContextPackService, private val viewModel: AgentViewModel) {
    /**
     * The active project path is read on every call, so switching projects between calls changes
     * the scope.
     */
    suspend operator fun invoke(query: String, tokenBudget: Int): String {
        val scope = PackScope.of(viewModel.workspaceState?.activeProjectPath?.value)
        return svc.buildPack(query = query, scope = scope, tokenBudget = tokenBudget)
    }
}

/** The agent loop's grounding: a context pack of [svc] for each query, scoped to [viewModel]'s active project. */
internal fun groundingProviderFor(svc: ContextPackService, viewModel: AgentViewModel): suspend (String, Int) -> String =
    AgentViewModelPackLambda(svc, viewModel)::invoke
