package com.seldaro.ai.di

import com.seldaro.ai.ai.ClaudeProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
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
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.observer.ResponseObserverConfig
import io.ktor.client.plugins.websocket.WebSockets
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

private fun HttpClientConfig<*>.configureHttpClient(credentialStorageForAuth: CredentialStorage) {
    installCertPinning(this)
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
                    KoinPlatform.getKoin().scopeRegistry.rootScope.get<AgentViewModel>().activePrivateMode
                }.getOrDefault(false)
            },
        )
    }

    // ── Embedding providers ───────────────────────────────────────────────────
    // Ordered layers — engine first, then local Ollama.
    single<com.seldaro.ai.ai.OllamaEmbeddingProvider> {
        com.seldaro.ai.ai.OllamaEmbeddingProvider(httpClient = get(), credentialStorage = get())
    }
    single<com.seldaro.ai.ai.EngineEmbeddingProvider> {
        com.seldaro.ai.ai.EngineEmbeddingProvider(engineClient = get())
    }
    single<EmbeddingProviderRegistry> {
        EmbeddingProviderRegistry(
            layers = listOf(
                get<com.seldaro.ai.ai.EngineEmbeddingProvider>(),
                get<com.seldaro.ai.ai.OllamaEmbeddingProvider>(),
            ),
            canSpawn = get<PlatformCapabilities>().canSpawnProcesses,
        )
    }

}
