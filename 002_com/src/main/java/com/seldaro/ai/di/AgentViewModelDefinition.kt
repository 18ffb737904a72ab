package com.seldaro.ai.di

import com.seldaro.ai.viewmodel.AgentViewModel
import org.koin.core.definition.Definition

/**
 * Koin resolves each get() by parameter type when the definition runs, so a missing binding fails
 * creation of the view model.
 */
internal val AgentViewModelDefinition: Definition<AgentViewModel> = {
    AgentViewModel(
        agentLoop = get(),
        providerRegistry = get(),
        summarizer = get(),
        settings = get(),
        autoRouter = get(),
        verifier = get(),
        fileSystem = get(),
        editInterceptor = get(),
        agentRunStore = get(),
        agentRegistry = get(),
        usageRecorder = get(),
        conductorTraceStore = get(),
        appDataRepository = get(),
        conversationEmbeddingIndexer = get(),
        conversationRetriever = get(),
        workspaceState = get(),
        contextPackService = get(),
        platformProvider = get(),
    )
}
