/*
 * Registers the local engine, knowledge sync and subscription services in Koin. The engine client
 * backs LocalMLProvider. ModelDownloadController wraps the platform-bound LocalModelManager and
 * exposes the installed models that LocalSpecialistRouter reads. The knowledge and kill-switch
 * services fetch BusinessRepository once and read the business id through a lambda at call time.
 */
package com.seldaro.ai.di

import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.auth.KtorRemoteKillSwitches
import com.seldaro.ai.auth.KtorSubscriptionRepository
import com.seldaro.ai.auth.RemoteKillSwitches
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.dsl.module

/**
 * Each single is created lazily on first request and then shared for the container's lifetime.
 */
val engineModule = module {
    single { EngineClient() }
    // get() resolves the EngineClient singleton above, so both share one client.
    single { LocalMLProvider(engineClient = get()) }
    // ── FIM (Fill-In-The-Middle) services ─────────────────────────────────────
    single { FIMPromptBuilder() }
    // The repository is resolved by the constructor's parameter type from another module.
    single { SmartContextBuilder(repository = get()) }

    // ── Download Controller (the LocalModelManager is bound by the platform module) ──
    single {
        // The platform provider and the license store are optional: with no platform provider the
        // models directory falls back to an empty string, and a missing store passes null.
        val provider = getOrNull<PlatformProvider>()
        // LocalModelManager is required. Without a platform binding for it, creating the
        // controller throws, and so does creating LocalSpecialistRouter.
        ModelDownloadController(
            get<LocalModelManager>(),
            getOrNull<LicenseAcceptanceStore>(),
            modelsDir = provider?.let { localModelsDir(it) } ?: "",
        )
    }

    // ── LocalSpecialistRouter ─────────────────────────────────────────────────
    // Routes over the models the download controller reports as installed; the property is read
    // once, when the router is built.
    single { LocalSpecialistRouter(get<ModelDownloadController>().installed) }
}


// ─────────────────────────────────────────────────────────────────────────────
// Knowledge Module
// ─────────────────────────────────────────────────────────────────────────────

val knowledgeModule = module {
    single {
        // Resolved up front; the provider reads the current business id on each call.
        val businessRepository = get<BusinessRepository>()
        // Each get() resolves by the matching constructor parameter's type; none of those types is
        // bound in this file.
        KnowledgeSyncService(
            dataRepository = get(),
            storage        = get(),
            client         = get(),
            settings       = get(),
            businessIdProvider = { businessRepository.getMyBusiness().value.id }
        )
    }
}


// ─────────────────────────────────────────────────────────────────────────────
// Subscription Module
// ─────────────────────────────────────────────────────────────────────────────

val subscriptionModule = module {
    // Bound to the interface type only, so callers must inject SubscriptionRepository; asking for
    // KtorSubscriptionRepository will not resolve.
    single<SubscriptionRepository> {
        // Built from the same credential storage and HTTP client types as the kill switches below.
        KtorSubscriptionRepository(credentialStorage = get(), httpClient = get())
    }
    single<RemoteKillSwitches> {
        // As in the knowledge module, the repository is fetched once, and the lambda reads the
        // current business id on every call.
        val businessRepository = get<BusinessRepository>()
        // Unlike the agent module's suppliers, this lambda has no runCatching, so a failure
        // reading the business reaches the caller.
        KtorRemoteKillSwitches(credentialStorage = get(), httpClient = get(), businessIdProvider = {
            businessRepository.getMyBusiness().value.id
        })
    }
}
