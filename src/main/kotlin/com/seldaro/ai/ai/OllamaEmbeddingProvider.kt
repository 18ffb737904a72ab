/*
 * Turns a batch of texts into float vectors by calling a local Ollama HTTP daemon, and reports
 * whether that daemon has the embedding model installed. Both operations build URLs from a base
 * address that is read from credential storage on each use. The availability probe never throws
 * and answers false on any failure or timeout. Embedding, by contrast, throws
 * IllegalStateException on a non-200 status, a malformed body or a vector count that differs from
 * the input count.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Local semantic embeddings via Ollama's `nomic-embed-text` model.
 *
 *  - This class makes no HTTP calls in its constructor, and [isAvailable]
 *    only probes the daemon when it's actually invoked.
 *  - [dims] = 768.
 *
 * All texts are sent in a single `/api/embed` request; the response must
 * contain one vector per input.
 */
class OllamaEmbeddingProvider(
  private val httpClient: HttpClient,
  private val credentialStorage: CredentialStorage,
) : EmbeddingProvider {

  override val id = "ollama"
  override val dims = NOMIC_DIMS
  override val model = "ollama/$EMBED_MODEL"

  private val json = Json { ignoreUnknownKeys = true }

  /**
   * Read on every access, so a changed stored value applies to the next request; without a stored
   * value it uses Ollama's default local port.
   */
  private val baseUrl: String
    get() = credentialStorage.get("ollama_base_url") ?: "http://localhost:11434"

  /**
   * Lists installed models and looks for the embedding model; a timeout makes withTimeoutOrNull
   * yield null, which becomes false, and any exception also gives false.
   */
  override suspend fun isAvailable(): Boolean = try {
    withTimeoutOrNull(PROBE_TIMEOUT_MS) {
      val response = httpClient.get("$baseUrl/api/tags")
      if (response.status.value != 200) return@withTimeoutOrNull false
      val tags = json.parseToJsonElement(response.bodyAsText()).jsonObject
      val models = tags["models"]?.jsonArray ?: return@withTimeoutOrNull false
      models.any { element ->
        val name = element.jsonObject["name"]?.jsonPrimitive?.content ?: return@any false
        // Accepts the bare name or any tagged variant, so "nomic-embed-text:latest" matches but
        // "nomic-embed-text-v2" does not.
        name == EMBED_MODEL || name.startsWith("$EMBED_MODEL:")
      }
    } ?: false
  } catch (_: Exception) {
    false
  }

  override suspend fun embed(texts: List<String>): List<FloatArray> {
    // An empty batch returns without sending any request.
    if (texts.isEmpty()) return emptyList()
    val body = buildJsonObject {
      put("model", EMBED_MODEL)
      put("input", buildJsonArray { texts.forEach { add(it) } })
    }.toString()
    val response = httpClient.post("$baseUrl/api/embed") {
      contentType(ContentType.Application.Json)
      setBody(body)
    }
    if (response.status.value != 200) {
      // Only the first 200 characters of the error body are kept, and a failed read just drops
      // that part of the message.
      val errBody = runCatching { response.bodyAsText() }.getOrNull()?.take(200)
      throw IllegalStateException(
        "Ollama /api/embed returned HTTP ${response.status.value}${if (errBody != null) ": $errBody" else ""}"
      )
    }
    val root = json.parseToJsonElement(response.bodyAsText()).jsonObject
    val embeddings = root["embeddings"]?.jsonArray
      ?: throw IllegalStateException("Ollama /api/embed response is missing 'embeddings'")
    // Callers pair vectors with inputs by position, so a count mismatch fails the whole batch.
    if (embeddings.size != texts.size) {
      throw IllegalStateException("Ollama /api/embed returned ${embeddings.size} vectors for ${texts.size} inputs")
    }
    return embeddings.map { vec ->
      val array = vec.jsonArray
      // Each vector's length comes from the response and is not compared with dims.
      FloatArray(array.size) { i ->
        array[i].jsonPrimitive.floatOrNull
          ?: throw IllegalStateException("Ollama /api/embed returned a non-numeric vector component")
      }
    }
  }

  private companion object {
    const val EMBED_MODEL = "nomic-embed-text"
    const val NOMIC_DIMS = 768
    const val PROBE_TIMEOUT_MS = 3_000L
  }
}
