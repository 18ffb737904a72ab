/*
 * Turns a list of texts into float vectors by POSTing them either straight to OpenAI's embeddings
 * endpoint with a stored API key or to a gateway with a stored access token. Both credentials are
 * re-read from CredentialStorage on every access, so the route is chosen anew on each call. embed
 * builds the JSON body, sends it, rejects any status other than 200, then maps the returned rows
 * back to input order and converts each into a FloatArray.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Embedding provider that calls OpenAI `text-embedding-3-small` (1536 dims) directly with the user's BYOK key,
 * or the hosted gateway with the signed-in user's access token.
 */
class HostedEmbeddingProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : EmbeddingProvider {
    override val id = "hosted"
    override val dims = OPENAI_DIMS
    /**
     * Uses the same blank-key test as embed, so the reported model label follows whichever route
     * the next call would take.
     */
    override val model: String get() =
        if (credentialStorage.get("openai_api_key").isNullOrBlank()) "acme/gateway" else "openai/$OPENAI_MODEL"

    private val json = Json { ignoreUnknownKeys = true }

    private val openAiKey: String? get() = credentialStorage.get("openai_api_key")
    private val accessToken: String? get() = credentialStorage.get("access_token")

    override suspend fun isAvailable(): Boolean =
        !openAiKey.isNullOrBlank() || !accessToken.isNullOrBlank()

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // An empty input list returns immediately, with no request and no credential check.
        if (texts.isEmpty()) return emptyList()

        // Direct OpenAI when a BYOK key is present; otherwise the hosted gateway, authenticated with the access token.
        val key = openAiKey
        // The key is read once into a local, so the route check and the bearer value come from the
        // same read.
        val byok = !key.isNullOrBlank()
        val url: String
        val bearer: String
        val body: String
        when {
            byok -> {
                url = "$OPENAI_BASE/embeddings"
                // byok being true means key is non-null and non-blank here.
                bearer = key!!
                body = buildJsonObject {
                    put("model", OPENAI_MODEL)
                    put("input", buildJsonArray { texts.forEach { add(it) } })
                }.toString()
            }
            else -> {
                val token = accessToken
                    ?: throw IllegalStateException("HostedEmbeddingProvider: no openai_api_key and no access_token")
                url = "https://api.acme.example/api/embeddings"
                bearer = token
                body = buildJsonObject {
                    // The gateway body carries only the input array and no model field.
                    put("input", buildJsonArray { texts.forEach { add(it) } })
                }.toString()
            }
        }

        val response = httpClient.preparePost(url) {
            contentType(ContentType.Application.Json)
            bearerAuth(bearer)
            // The app ID header is sent only on the gateway route.
            if (!byok) header("X-App-ID", APP_ID)
            setBody(body)
        }.execute()
        if (response.status.value != 200) {
            // The error detail is cut to 200 characters, and it is left out entirely if the body
            // cannot be read.
            val detail = runCatching { response.bodyAsText() }.getOrNull()?.take(200)
            error("Hosted embeddings returned HTTP ${response.status.value}${detail?.let { ": $it" }.orEmpty()}")
        }
        val parsed = json.parseToJsonElement(response.bodyAsText()).jsonObject
        val data = parsed["data"]?.jsonArray
            ?: error("Hosted embeddings response is missing 'data'")

        // One row per input; each row's `index` maps it back to its input, so sort by it.
        if (data.size != texts.size) {
            error("Hosted embeddings returned ${data.size} vectors for ${texts.size} inputs")
        }
        return data
            .sortedBy { it.jsonObject["index"]?.jsonPrimitive?.intOrNull ?: 0 }
            .map { row ->
                val emb = row.jsonObject["embedding"]?.jsonArray
                    ?: error("Hosted embeddings row is missing 'embedding'")
                // Vector length is taken from the reply and is not checked against dims.
                FloatArray(emb.size) { emb[it].jsonPrimitive.floatOrNull
                    ?: error("Hosted embeddings returned a non-numeric vector component") }
            }
    }

    private companion object {
        private const val OPENAI_BASE = "https://api.openai.com/v1"
        private const val OPENAI_MODEL = "text-embedding-3-small"
        private const val OPENAI_DIMS = 1536
        private const val APP_ID = "YOUR_APP_ID"
    }
}
