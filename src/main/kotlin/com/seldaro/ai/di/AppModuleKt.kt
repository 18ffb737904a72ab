package com.seldaro.ai.di

import com.seldaro.ai.ai.ClaudeProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.EngineEmbeddingProvider
import com.seldaro.ai.ai.HostedEmbeddingProvider
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.catalog.CuratedModelSource
import com.seldaro.ai.ai.catalog.DirectUrlSource
import com.seldaro.ai.ai.catalog.HuggingFaceGgufSource
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.ai.catalog.OllamaRegistrySource
import com.seldaro.ai.ai.catalog.licenseAcceptancesPath
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.viewmodel.ModelCatalogViewModel
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.platform.installCertPinning
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.observer.ResponseObserverConfig
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.mp.KoinPlatform

/**
 * RESPONSE OBSERVER: sign-out on a rejected session.
 *
 * Only 401 responses from the api host are considered, and only while the user
 * appears signed in. `AuthHandler.shared()` is resolved inside the callback; if
 * it cannot be resolved the response is ignored.
 *
 * When a refresh token is held, the 401 is left to the SDK's token refresh and
 * only logged. Without a refresh token the session is logged out and the cached
 * credentials and profile are dropped.
 */
private fun configureResponseObserver(
    credentialStorageForAuth: CredentialStorage,
    config: ResponseObserverConfig,
) {
    config.onResponse { response ->
        if (response.status.value != 401) return@onResponse
        if (response.call.request.url.host != "api.service.example") return@onResponse
        // Resolved inside the callback and never earlier, so a response arriving before
        // AuthHandler is available is ignored rather than throwing inside the observer.
        val handler = runCatching { AuthHandler.shared() }.getOrNull() ?: return@onResponse
        // A 401 while not signed in, such as a failed sign-in, must not trigger logout or wipe
        // credentials.
        if (handler.authState.value !is AuthState.Authenticated) return@onResponse
        if (handler.refreshToken.isNotEmpty()) {
            Logger.d("AppHttp", "401 from api.service.example — deferring to SDK token refresh (refresh token present)")
            return@onResponse
        }
        Logger.w("AppHttp", "401 from api.service.example and no refresh token — signing out to re-auth")
        // Logout is wrapped so that a failure there still lets the stored keys below be deleted.
        runCatching { handler.logout() }
        // Also drop the cached credentials and profile.
        for (key in listOf("access_token", "refresh_token", "user_id", "user_json")) {
            // These four keys are deleted even when logout threw.
            credentialStorageForAuth.delete(key)
        }
    }
}

/**
 * HTTP timeouts for inference calls: no overall request limit, a 5-minute socket idle limit
 * and a 30-second connect limit.
 */
private fun configureTimeouts(config: HttpTimeoutConfig) {
    config.requestTimeoutMillis = Long.MAX_VALUE
    // A long streamed reply is cut off only when no data arrives for 300 000 ms.
    config.socketTimeoutMillis = 300_000
    config.connectTimeoutMillis = 30_000
}

private fun HttpClientConfig<*>.configureHttpClient(credentialStorageForAuth: CredentialStorage) {
    installCertPinning()
    install(ContentNegotiation) {
        // Unknown fields are ignored and lenient parsing is on, so responses with extra
        // keys or non-strict JSON still decode.
        json(Json { ignoreUnknownKeys = true; isLenient = true })
    }
    // Non-2xx responses do not throw here, so every caller has to check the status code
    // itself.
    expectSuccess = false
    install(HttpTimeout) { configureTimeouts(this) }
    install(WebSockets)
    install(ResponseObserver) {
        configureResponseObserver(credentialStorageForAuth, this)
    }
}

val aiModule = module {
    // ── Shared HTTP client ────────────────────────────────────────────────────
    // One HttpClient shared by all providers, with cert pinning, timeouts,
    // WebSockets and the 401 response observer installed.
    single {
        // Resolved once here and captured by the response observer for the client's lifetime.
        val credentialStorageForAuth = get<CredentialStorage>()
        HttpClient { configureHttpClient(credentialStorageForAuth) }
    }

    // ── AI Providers ──────────────────────────────────────────────────────────
    // Single instance per provider

    single<ClaudeProvider> {
        ClaudeProvider(httpClient = get(), credentialStorage = get())
    }

    single<com.seldaro.ai.ai.OpenAIProvider> {
        com.seldaro.ai.ai.OpenAIProvider(httpClient = get(), credentialStorage = get())
    }

    single<com.seldaro.ai.ai.GeminiProvider> {
        com.seldaro.ai.ai.GeminiProvider(httpClient = get(), credentialStorage = get())
    }

    single<com.seldaro.ai.ai.OllamaProvider> {
        com.seldaro.ai.ai.OllamaProvider(httpClient = get(), credentialStorage = get())
    }
    // Ollama server lifecycle
    single<com.seldaro.ai.ai.OllamaInstallation> {
        val runner = get<ProcessRunner>()
        com.seldaro.ai.ai.OllamaInstallation(
            processRunner = runner,
            httpClient = get(),
            baseUrlSource = { get<CredentialStorage>().get("ollama_base_url") ?: "http://localhost:11434" },
        )
    }

    // DeepSeek, Groq, Mistral — credential storage first, shared HttpClient second
    single<com.seldaro.ai.ai.DeepSeekProvider> {
        com.seldaro.ai.ai.DeepSeekProvider(credentialStorage = get(), httpClient = get())
    }
    single<com.seldaro.ai.ai.GroqProvider> {
        com.seldaro.ai.ai.GroqProvider(credentialStorage = get(), httpClient = get())
    }
    single<com.seldaro.ai.ai.MistralProvider> {
        com.seldaro.ai.ai.MistralProvider(credentialStorage = get(), httpClient = get())
    }

    single<com.seldaro.ai.ai.MeshProvider> {
        com.seldaro.ai.ai.MeshProvider(
            meshControl = get(),
            subscriptionRepository = get(),
            // Private mode is off when AgentViewModel can't be resolved.
            privateModeSource = {
                runCatching {
                    // Looked up on each call instead of at construction, so building MeshProvider
                    // never requires AgentViewModel; any lookup failure reads as false.
                    KoinPlatform.getKoin().get<AgentViewModel>().activePrivateMode
                }.getOrDefault(false)
            },
        )
    }

    // ── Embedding providers ───────────────────────────────────────────────────
    single<com.seldaro.ai.ai.OllamaEmbeddingProvider> {
        com.seldaro.ai.ai.OllamaEmbeddingProvider(httpClient = get(), credentialStorage = get())
    }
    single<com.seldaro.ai.ai.EngineEmbeddingProvider> {
        com.seldaro.ai.ai.EngineEmbeddingProvider(engineClient = get())
    }
    single { HostedEmbeddingProvider(httpClient = get(), credentialStorage = get()) }
    // Registry for conversation embeddings, limited to the hosted and on-device embedders. The
    // qualifier keeps this apart from the platform's unqualified registry; a plain
    // get<EmbeddingProviderRegistry>() resolves to that one, so this one must be requested with
    // named(CONVERSATION_EMBEDDINGS).
    single(named(CONVERSATION_EMBEDDINGS)) {
        EmbeddingProviderRegistry(providers = listOf(get<HostedEmbeddingProvider>(), get<EngineEmbeddingProvider>()))
    }
    single { InlineEditService() }

    // ── Model catalog: the model sources, their registry, the license-acceptance store and
    // the catalog view model ──────────────────────────────────────────────────
    single { CuratedModelSource() }
    // engineAvailable is read once, when the source is created, so later changes to engine
    // support are not seen by this instance.
    single { HuggingFaceGgufSource(get(), engineAvailable = get<LocalModelManager>().isSupported) }
    single {
        OllamaRegistrySource(
            provider = get<OllamaProvider>(),
            canReachLocalDaemon = get<PlatformCapabilities>().canSpawnProcesses,
        )
    }
    // As with the GGUF source, engine support is captured once at creation.
    single { DirectUrlSource(get(), engineAvailable = get<LocalModelManager>().isSupported) }
    single {
        ModelSourceRegistry(
            listOf(get<CuratedModelSource>(), get<HuggingFaceGgufSource>(), get<OllamaRegistrySource>(), get<DirectUrlSource>()),
        )
    }
    single {
        LicenseAcceptanceStore(
            fileSystem = get<PlatformProvider>().fileSystem,
            filePath = licenseAcceptancesPath(get<PlatformProvider>()),
        )
    }
    // Registered as a factory, so each lookup creates a new view model.
    factory {
        // The platform provider may be missing; the models dir then falls back to an empty string.
        val platform = getOrNull<PlatformProvider>()
        ModelCatalogViewModel(
            sourceRegistry = get(),
            modelManager = get(),
            licenseAcceptanceStore = get(),
            daemonAvailable = get<PlatformCapabilities>().canSpawnProcesses,
            modelsDir = platform?.let { localModelsDir(it) } ?: "",
        )
    }

    // The second dependency is optional, so null is passed when it has no definition.
    single { WebResearchService(get(), getOrNull()) }
}
