/*
 * Declares the Koin wiring for the app: a module that binds the AI-client detector and
 * config-writer interfaces to instances made by their factory functions, some shared string keys,
 * and appModules, which gathers every feature module into one ordered list for the container to
 * load.
 */
package com.seldaro.ai.di

import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.createAIClientConfigWriter
import com.seldaro.ai.integrations.createAIClientDetector
import com.seldaro.auth.di.authModule
import com.seldaro.business.di.businessModule
import org.koin.core.module.Module
import org.koin.dsl.module

// Storage
const val CONVERSATION_EMBEDDINGS = "conversation_embeddings"

private const val SELDARO_API_HOST = "api.service.example"

val integrationsModule = module {
    // Koin's single keeps one instance per container, built when it is first resolved, so every
    // consumer of AIClientDetector gets the same object, and likewise for the writer below.
    single<AIClientDetector> { createAIClientDetector() }
    single<AIClientConfigWriter> { createAIClientConfigWriter() }
}

const val PREF_STAGE_EDITS = "stage_edits_for_review"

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
