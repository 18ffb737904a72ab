package com.seldaro.ai.cli

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RemoteBackend(
  private val ctx: CliContext,
  private val baseUrl: String,
  private val json: Json,
  private val client: HttpClient,
) : CliBackend {

  // ── bearer resolution ────────────────────────────────────────────────────

  private val bearerLock = Mutex()
  /**
   * Separate from cachedBearer because null is a valid resolved result and must not trigger
   * another lookup. Both fields are touched only under bearerLock.
   */
  private var bearerResolved = false
  private var cachedBearer: String? = null

  /**
   * Resolves (once) the credential the remote API should be called with.
   *
   *  1. The credential from [fetchCredential].
   *  2. Otherwise the token from [fetchLegacyToken].
   *
   * Returns null when neither yields a token. Public routes bypass this entirely.
   */
  private suspend fun bearer(): String? = bearerLock.withLock {
    if (bearerResolved) return@withLock cachedBearer
    // Set before the lookups run, so a null result or a thrown lookup is never retried; every
    // later call returns the cached value.
    bearerResolved = true
    val token = fetchCredential() ?: fetchLegacyToken()
    cachedBearer = token ?: run {
      ctx.debug("no MCP credential available at $baseUrl; authenticated routes will answer 401")
      null
    }
    cachedBearer
  }

  // ── low-level call ───────────────────────────────────────────────────────

  /**
   * Fires one request. [authenticated] selects whether a bearer credential is attached:
   * `false` → a public route, `true` → an authenticated route.
   * Transport failures are classified by [classify]; a non-2xx becomes [ApiFailure]
   * carrying the typed [errorFor] mapping.
   */
  private suspend fun callApi(
    method: HttpMethod,
    path: String,
    authenticated: Boolean,
    query: Map<String, String> = emptyMap(),
    body: JsonObject? = null,
    headers: Map<String, String> = emptyMap(),
    timeoutMs: Long = 30_000L,
  ): JsonElement {
    // Public routes skip bearer() entirely, so they never trigger the credential lookup.
    val token = if (authenticated) bearer() else null
    val response = try {
      client.request(url(path)) {
        this.method = method
        query.forEach { (k, v) -> parameter(k, v) }
        headers.forEach { (k, v) -> header(k, v) }
        // With no token the request goes out without an Authorization header.
        if (token != null) header("Authorization", "Bearer $token")
        if (body != null) {
          contentType(ContentType.Application.Json)
          setBody(json.encodeToString(JsonObject.serializer(), body))
        }
        timeout {
          requestTimeoutMillis = timeoutMs
          socketTimeoutMillis = timeoutMs
          // The connect timeout stays at 15 s whatever timeoutMs is passed.
          connectTimeoutMillis = 15_000L
        }
      }
    } catch (e: CancellationException) {
      // CancellationException is itself a Throwable; rethrowing it here keeps coroutine
      // cancellation from being reported as an ApiFailure.
      throw e
    } catch (e: Throwable) {
      throw ApiFailure(classify(e))
    }

    // The body is read before the status check so a non-2xx response's text reaches errorFor.
    val text = response.bodyAsText()
    if (!response.status.isSuccess()) {
      throw ApiFailure(errorFor(response.status, text))
    }
    // Blank bodies map to JsonNull; text that isn't JSON is wrapped as a primitive.
    if (text.isBlank()) return JsonNull
    return parseOrNull(text) ?: JsonPrimitive(text)
  }

}
