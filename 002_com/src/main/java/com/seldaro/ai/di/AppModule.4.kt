package com.seldaro.ai.di

import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ClaudeProvider
import com.seldaro.ai.ai.DeepSeekProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.EngineEmbeddingProvider
import com.seldaro.ai.ai.GeminiProvider
import com.seldaro.ai.ai.GroqProvider
import com.seldaro.ai.ai.HostedEmbeddingProvider
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.MeshProvider
import com.seldaro.ai.ai.MistralProvider
import com.seldaro.ai.ai.OllamaEmbeddingProvider
import com.seldaro.ai.ai.OllamaInstallation
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.OpenAIProvider
import com.seldaro.ai.ai.catalog.CuratedModelSource
import com.seldaro.ai.ai.catalog.DirectUrlSource
import com.seldaro.ai.ai.catalog.HuggingFaceGgufSource
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.ai.catalog.OllamaRegistrySource
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import com.seldaro.ai.web.WebResearchService
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

// Koin module registering the AI providers, embedding registries, model sources,
// the catalog view model and the web research service.
val aiModule = module {

    // HttpClient — shared across all providers
    single<HttpClient> {
        HttpClient {
            install(ContentNegotiation) {
                // Unknown fields are ignored and lenient parsing is on, so responses with extra
                // keys or non-strict JSON still decode.
                json(Json { ignoreUnknownKeys = true; isLenient = true })
            }
            install(HttpTimeout) {
                // A request may run for up to 120 seconds, but a connection that isn't established
                // within 15 seconds fails.
                socketTimeoutMillis    = 120_000
                connectTimeoutMillis   = 15_000
                requestTimeoutMillis   = 120_000
            }
            // Non-2xx responses do not throw here, so every caller has to check the status code
            // itself.
            expectSuccess = false
        }
    }

    // Providers
    single { ClaudeProvider(get(), get()) }
    single { OpenAIProvider(get(), get()) }
    single { GeminiProvider(get(), get()) }
    single { OllamaProvider(get(), androidContext()) }
    single { OllamaInstallation(get(), androidContext()) }
    single { DeepSeekProvider(get(), get()) }
    single { GroqProvider(get(), get()) }
    single { MistralProvider(get(), get()) }
    single { MeshProvider(get(), get(), get()) }

    // Embedding providers and the registry that chooses among them.
    single { OllamaEmbeddingProvider(get(), get(), androidContext()) }
    single { EngineEmbeddingProvider(androidContext()) }
    single { EmbeddingProviderRegistry(get(), get(), androidContext().filesDir) }
    single { HostedEmbeddingProvider(get(), get(), get(), androidContext()) }
    // Registry for conversation embeddings, limited to the hosted and on-device embedders.
    single(named("conversation_embeddings")) {
        // The qualifier keeps this apart from the unqualified registry above; a plain
        // get<EmbeddingProviderRegistry>() resolves to that one, so this one must be requested
        // with named("conversation_embeddings").
        EmbeddingProviderRegistry(get(), get(), androidContext().filesDir, chain = listOf(get<HostedEmbeddingProvider>(), get<EngineEmbeddingProvider>()))
    }

    // Koin resolves each get() by the constructor parameter's type, so each provider type needs
    // exactly one unqualified definition in this module.
    single { AIProviderRegistry(get(), get(), get(), get(), get(), get(), get(), get(), get(), androidContext().filesDir) }
    single { InlineEditService(get(), get()) }

    // Model catalog: the model sources, their registry, the license-acceptance
    // store and the catalog view model.
    single { CuratedModelSource(androidContext(), get()) }
    single { HuggingFaceGgufSource(androidContext(), get(), get()) }
    single { OllamaRegistrySource(androidContext(), get()) }
    single { DirectUrlSource(androidContext(), get(), get()) }
    single { ModelSourceRegistry(get(), get(), get(), get()) }
    single { LicenseAcceptanceStore(androidContext()) }
    // Registered as a factory, so each lookup creates a new view model.
    factory { ModelCatalogViewModel(androidContext(), get(), get(), get(), get(), get()) }

    single { WebResearchService(get(), get()) }
}
