/*
 * Serves chat through a hosted gateway that speaks OpenAIProvider's protocol, reusing that class
 * for streaming. A wrapping CredentialStorage hands it the user's access token as its API key and
 * the gateway URL as its base, while every other key and all writes pass through to the real
 * storage. Availability only checks that a token is stored, and model listing calls the gateway
 * directly.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Chat through the hosted gateway, authenticated with the signed-in user's access token
 * (`access_token`) like [HostedEmbeddingProvider]. The gateway speaks the OpenAI chat-completions
 * protocol under [baseUrl] (`/chat/completions`, `/models`), so the streaming is
 * [OpenAIProvider]'s, given the session token as its key and [baseUrl] as its base URL.
 */
class SeldaroHostedProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
    private val baseUrl: String = "https://api.acme.example/api",
) : AIProvider {
    override val name: String = "Seldaro Hosted"
    override val identifier: String = "seldaro-hosted"
    override val requiresApiKey: Boolean = false

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Read on each access, so signing in or out takes effect immediately; a blank token counts as
     * signed out.
     */
    private val accessToken: String? get() = credentialStorage.get("access_token")?.takeIf { it.isNotBlank() }

    /** The OpenAI client's view of the stored settings: its key is the session token, its base the gateway. */
    private val gateway = OpenAIProvider(httpClient, object : CredentialStorage {
        // Only reads of these two keys are redirected; other reads and all writes go to the real
        // storage.
        override fun get(key: String): String? = when (key) {
            "openai_api_key" -> accessToken
            "openai_base_url" -> baseUrl
            else -> credentialStorage.get(key)
        }
        override fun set(key: String, value: String) = credentialStorage.set(key, value)
        override fun delete(key: String) = credentialStorage.delete(key)
    })

    /**
     * Makes no network call: a stored non-blank token is enough to count as available.
     */
    override suspend fun isAvailable(): Boolean = accessToken != null

    /** The gateway's `/models` list; empty when signed out or when the gateway can't be reached. */
    override suspend fun listModels(): List<AIModel> {
        val token = accessToken ?: return emptyList()
        return try {
            val response = httpClient.get("$baseUrl/models") {
                bearerAuth(token)
                header("X-App-ID", APP_ID)
            }
            // Any status other than 200 gives an empty list, the same as being signed out.
            if (response.status.value != 200) return emptyList()
            // Rows without an id are skipped, and a missing data field yields an empty list.
            json.parseToJsonElement(response.bodyAsText()).jsonObject["data"]?.jsonArray.orEmpty().mapNotNull { row ->
                row.jsonObject["id"]?.jsonPrimitive?.contentOrNull?.let { AIModel(id = it, provider = identifier) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so that a cancelled coroutine is
            // not turned into an empty result.
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "gateway models unavailable: ${e.message}")
            emptyList()
        }
    }

    /**
     * Delegated to the wrapped OpenAIProvider, which sees the gateway as its base URL.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult = gateway.validateApiKey(apiKey)

    /** Fails with [ProviderError.MissingApiKey] when no one is signed in. */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
        gateway.chat(model, messages, tools)

    private companion object {
        const val TAG = "SeldaroHostedProvider"
        const val APP_ID = "YOUR_APP_ID"
    }
}
