package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Obtains a bearer credential from the remote itself: requests one from
 * `GET /v1/mcp/credential` with the remote's `client_id`, caches it in memory
 * and in the given store, and hands it out from then on.
 *
 * The credential is persisted through [save] under [cacheKey], so it survives a
 * restart and is read back through [store] when the in-memory cache is empty.
 *
 * Concurrency: all access goes through one lock. The first call that finds the
 * cache empty performs the fetch while holding it; calls arriving during that
 * fetch wait, then read the result.
 *
 * @param clientId The remote's `client_id`, sent as a query parameter.
 * @param store / [save] / [cacheKey] Read and write the persisted credential.
 * @param http Client used for the credential request.
 */
class RemoteCredentialBootstrap(
    endpoint: String,
    val clientId: String,
    private val store: suspend (key: String) -> String?,
    private val save: suspend (key: String, value: String) -> Unit,
    private val http: HttpClient,
    val cacheKey: String = defaultCacheKey(clientId, endpoint),
) {
    /** Trimmed base URL, no trailing slash. */
    val endpoint: String = endpoint.trim().trimEnd('/')

    private val mutex = Mutex()
    private var cached: String? = null

    /** Number of credentials minted so far. */
    var mints: Int = 0
        private set

    /**
     * The cached credential, falling back to the persisted one and minting one
     * only when both are empty. Concurrent callers share one fetch.
     */
    suspend fun token(): String = mutex.withLock {
        cached?.let { return@withLock it }
        // A blank stored value counts as absent and leads to a mint.
        val persisted = store(cacheKey)?.takeIf { it.isNotBlank() }
        if (persisted != null) {
            cached = persisted
            return@withLock persisted
        }
        mint()
    }

    /**
     * Returns a credential other than [stale], minting a fresh one.
     *
     * [stale] is the credential the rejected call actually presented. When the
     * cache already holds a different credential, that is served without
     * another mint.
     */
    suspend fun refresh(stale: String?): String = mutex.withLock {
        // If the cache holds a credential other than stale, another caller refreshed while this
        // one waited for the lock, so no second mint is needed. A null cache always mints.
        cached?.let { if (it != stale) return@withLock it }
        mint()
    }

    /**
     * Drops the in-memory cached credential. The persisted copy is left as it is.
     */
    suspend fun invalidate() {
        // Because the stored copy remains, the next token() call reloads it from store instead of
        // minting.
        mutex.withLock { cached = null }
    }

    /**
     * One exchange with the issuer; the token is cached, persisted and returned.
     */
    private suspend fun mint(): String {
        val response = try {
            http.get(endpoint + CREDENTIAL_PATH) {
                parameter("client_id", clientId)
                accept(ContentType.Application.Json)
            }
        } catch (e: CancellationException) {
            // Rethrown first so that coroutine cancellation is not caught by the generic handler
            // below and reported as remote_unreachable.
            throw e
        } catch (e: ResponseException) {
            // Reading the body is best effort. If it fails, the status alone still produces the
            // error.
            val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
            throw RemoteErrors.fromBody(e.response.status, body, endpoint)
        } catch (e: Exception) {
            val cause = e.message ?: e::class.simpleName
            throw TrainingException(
                "remote_unreachable",
                "$endpoint is not reachable to issue a credential ($cause)",
                FailureCodes.remedy("remote_unreachable"),
                true,
                cause = e,
            )
        }

        // The body is read before the status check so that failures can be mapped from it.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        if (!response.status.isSuccess()) {
            throw RemoteErrors.fromBody(response.status, body, endpoint)
        }

        // The body must be a JSON object whose "token" is a non-blank string. Unparseable bodies,
        // numbers or null all end in remote_protocol_error.
        val token = ((runCatching { trainingJson.parseToJsonElement(body) }.getOrNull() as? JsonObject)
            ?.get("token") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
            ?.takeIf { it.isNotBlank() }
            ?: throw TrainingException(
                "remote_protocol_error",
                "$endpoint$CREDENTIAL_PATH answered without a token",
                FailureCodes.remedy("remote_protocol_error"),
                false,
                status = response.status.value,
            )
        // The count and cache are updated before save, so if save throws, the token stays cached
        // and counted.
        mints++
        cached = token
        save(cacheKey, token)
        return token
    }

    companion object {
        const val CREDENTIAL_PATH: String = "/v1/mcp/credential"

        /** Known `client_id` values. */
        const val CLIENT_OBSERVER: String = "seldaro-observer"
        const val CLIENT_DESKTOP_REMOTE: String = "seldaro-desktop-remote"
        const val CLIENT_CLI: String = "seldaro-cli"

        /**
         * One cache entry per client and remote host. Characters other than
         * letters, digits and `._-` are replaced with `_`.
         */
        fun defaultCacheKey(clientId: String, endpoint: String): String {
            val bareHost = endpoint.trim().trimEnd('/').substringAfter("://")
            return "training_remote_token_${clientId}_$bareHost"
                .map { c -> if (c.isLetterOrDigit() || c in "._-") c else '_' }
                .joinToString("")
        }
    }
}
