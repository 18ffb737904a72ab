/*
 * Declares three Koin modules, each holding one singleton. The org policy manager is created at
 * startup. The admin gateway catalog and commerce agent services are created on first resolution,
 * from the credential storage and the HTTP client.
 */
package com.seldaro.ai.di

import com.seldaro.ai.admin.GatewayCatalogService
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.policy.OrgPolicyManager
import io.ktor.client.HttpClient
import org.koin.dsl.module

// Created eagerly at start; its dependencies are resolved lazily on first use.
val orgPolicyModule = module {
    // A missing CredentialStorage, HttpClient, AIProviderRegistry or AutoRouter binding fails on
    // first use, not at startup.
    single(createdAtStart = true) { OrgPolicyManager(
        lazy { get<CredentialStorage>() },
        lazy { get<HttpClient>() },
        lazy { get<AIProviderRegistry>() },
        lazy { get<AutoRouter>() }
    ) }
}

val adminModule = module {
    // Unlike the policy manager, this singleton is not createdAtStart, so its bindings are
    // resolved only when GatewayCatalogService is first requested.
    single {
        // The declared type tells get() which Koin binding to resolve; httpClient's comes from the
        // constructor parameter type.
        val storage: CredentialStorage = get()
        GatewayCatalogService(credentialStorage = storage, httpClient = get())
    }
}

/**
 * Commerce module — registers [CommerceAgentService] as a Koin singleton.
 */
val commerceModule = module {
    // Same wiring as the admin module: one CommerceAgentService that shares the container's
    // credential storage and HTTP client.
    single {
        val storage: CredentialStorage = get()
        CommerceAgentService(credentialStorage = storage, httpClient = get())
    }
}
