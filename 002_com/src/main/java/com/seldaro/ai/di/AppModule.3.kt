package com.seldaro.ai.di

import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ClaudeProvider
import com.seldaro.ai.ai.DeepSeekProvider
import com.seldaro.ai.ai.EmbeddingProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.GeminiProvider
import com.seldaro.ai.ai.GroqProvider
import com.seldaro.ai.ai.HostedEmbeddingProvider
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.MeshProvider
import com.seldaro.ai.ai.MistralProvider
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.OpenAIProvider
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// ==================== AI PROVIDER MANAGER ====================

private fun Scope.createHostedEmbeddingProvider(params: ParametersHolder): HostedEmbeddingProvider {
    return HostedEmbeddingProvider(get(), get())
}

private fun Scope.createEmbeddingProviderRegistry(params: ParametersHolder): EmbeddingProviderRegistry {
    // Local embedding providers are only used where the platform can spawn processes;
    // the hosted provider is always appended last.
    val capable = get<PlatformCapabilities>()
    // Without process support the list has only the hosted provider, so the registry never gets an
    // empty list.
    val localProviders: List<EmbeddingProvider> = if (capable.canSpawnProcesses) {
        listOf(
            get<com.seldaro.ai.ai.EngineEmbeddingProvider>(),
            get<com.seldaro.ai.ai.OllamaEmbeddingProvider>()
        )
    } else {
        emptyList()
    }

    return EmbeddingProviderRegistry(
        localProviders + get<com.seldaro.ai.ai.HostedEmbeddingProvider>(),
        allowNetworkFallback = true
    )
}

private fun Scope.createAIProviderRegistry(params: ParametersHolder): AIProviderRegistry {
    // Every provider is resolved here when the registry is built, so any one missing from the
    // scope makes creation throw instead of being skipped.
    val providers = listOf(
        get<SeldaroLocalLlmProvider>(),
        get<OllamaProvider>(),
        get<ClaudeProvider>(),
        get<OpenAIProvider>(),
        get<GeminiProvider>(),
        get<DeepSeekProvider>(),
        get<GroqProvider>(),
        get<MistralProvider>(),
        get<MeshProvider>(),
        get<LocalMLProvider>()
    )
    // The object built is an AIProviderManager, but this factory exposes it only as an
    // AIProviderRegistry.
    return AIProviderManager(providers)
}

private fun Scope.createInlineEditService(params: ParametersHolder): InlineEditService {
    return InlineEditService()
}

private fun Scope.createCuratedModelSource(params: ParametersHolder): com.seldaro.ai.ai.catalog.CuratedModelSource {
    return com.seldaro.ai.ai.catalog.CuratedModelSource()
}

private fun Scope.createHuggingFaceGgufSource(params: ParametersHolder): com.seldaro.ai.ai.catalog.HuggingFaceGgufSource {
    // engineAvailable is read once, when the source is created, so later changes to engine support
    // are not seen by this instance.
    return com.seldaro.ai.ai.catalog.HuggingFaceGgufSource(get(), engineAvailable = get<LocalModelManager>().isSupported())
}

private fun Scope.createOllamaRegistrySource(params: ParametersHolder): com.seldaro.ai.ai.catalog.OllamaRegistrySource {
    return com.seldaro.ai.ai.catalog.OllamaRegistrySource(
        get<OllamaProvider>(),
        daemonAvailable = get<PlatformCapabilities>().canSpawnProcesses
    )
}

private fun Scope.createDirectUrlSource(params: ParametersHolder): com.seldaro.ai.ai.catalog.DirectUrlSource {
    // As with the GGUF source, engine support is captured once at creation.
    return com.seldaro.ai.ai.catalog.DirectUrlSource(get(), engineAvailable = get<LocalModelManager>().isSupported())
}

private fun Scope.createModelSourceRegistry(params: ParametersHolder): com.seldaro.ai.ai.catalog.ModelSourceRegistry {
    return com.seldaro.ai.ai.catalog.ModelSourceRegistry(
        listOf(
            get<com.seldaro.ai.ai.catalog.CuratedModelSource>(),
            get<com.seldaro.ai.ai.catalog.HuggingFaceGgufSource>(),
            get<com.seldaro.ai.ai.catalog.OllamaRegistrySource>(),
            get<com.seldaro.ai.ai.catalog.DirectUrlSource>()
        )
    )
}

private fun Scope.createLicenseAcceptanceStore(params: ParametersHolder): com.seldaro.ai.ai.catalog.LicenseAcceptanceStore {
    // Unlike the catalog view model, this requires a PlatformProvider and fails to resolve without
    // one.
    return com.seldaro.ai.ai.catalog.LicenseAcceptanceStore(get<PlatformProvider>().fileSystem, com.seldaro.ai.ai.catalog.licenseAcceptancesPath(get<PlatformProvider>()))
}

private fun Scope.createModelCatalogViewModel(params: ParametersHolder): ModelCatalogViewModel {
    // The platform provider may be missing; the models dir then falls back to an empty string.
    val platform = getOrNull<PlatformProvider>()
    return ModelCatalogViewModel(
        sourceRegistry = get(),
        modelManager = get(),
        licenseAcceptanceStore = get(),
        daemonAvailable = get<PlatformCapabilities>().canSpawnProcesses,
        modelsDir = platform?.let { com.seldaro.ai.engine.localModelsDir(it) } ?: ""
    )
}

private fun Scope.createWebResearchService(params: ParametersHolder): com.seldaro.ai.web.WebResearchService {
    // The second dependency is optional, so null is passed when it has no definition in the scope.
    return com.seldaro.ai.web.WebResearchService(get(), getOrNull())
}
