package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.pluginOrNull
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.CancellationException

/**
 * Shared HTTP seam for the remote transports. It owns the auth header, the mapping of transport
 * misbehaviour to the typed taxonomy, and the 401 recovery: one refresh and one replay for a
 * replayable request.
 *
 * The terminal handler runs inside [HttpStatement.execute], so a response body is only ever
 * touched while the connection behind it is alive. Only a 401 escalates.
 */
internal class RemoteHttp(
    endpoint: String,
    val credentials: RemoteCredentialBootstrap,
    val http: HttpClient,
) {
    val base = endpoint.trim().trimEnd('/')

    /** The resolved URL for a path suffix. No trailing slash is inserted. */
    fun url(path: String): String = base + path

    /**
     * Run one request: attach the credential, translate the outcome, and run [handle] over the
     * first 2xx response.
     */
    suspend fun <T> exchange(
        replayable: Boolean = true,
        timeoutMillis: Long? = null,
        configure: HttpRequestBuilder.() -> Unit,
        handle: suspend (HttpResponse) -> T,
    ): T {
        var replayed = false
        var token = credentials.token()

        while (true) {
            val outcome: Attempt<T> =
                try {
                    // Rebuilt on every pass, so a replay runs configure again and carries the
                    // refreshed token, not the rejected one.
                    val request = HttpRequestBuilder().apply(configure)
                    request.header(HttpHeaders.Authorization, "Bearer $token")
                    request.applyTimeout(timeoutMillis)
                    HttpStatement(request, http).execute { response ->
                        if (response.status == HttpStatusCode.Unauthorized) {
                            // The 401 body is read here, while the connection is still open.
                            Attempt.Unauthorized(errorFor(response))
                        } else {
                            Attempt.Done(handle(response))
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown before the catch-all below, so cancellation is never reported as
                    // remote_unreachable.
                    throw cancelled
                } catch (already: TrainingException) {
                    // A typed failure, including one thrown by handle, passes through unchanged
                    // rather than being rewrapped as a transport error.
                    throw already
                } catch (refused: ResponseException) {
                    // A non-2xx thrown by feature validation rather than the execute block.
                    if (refused.response.status == HttpStatusCode.Unauthorized) {
                        Attempt.Unauthorized(errorFor(refused.response))
                    } else {
                        throw errorFor(refused.response)
                    }
                } catch (transport: Exception) {
                    // Any other exception, including a non-typed one from handle, becomes a
                    // retryable remote_unreachable.
                    throw unreachable(transport)
                }

            when (outcome) {
                is Attempt.Done -> return outcome.value

                is Attempt.Unauthorized -> {
                    if (!replayed && replayable) {
                        // Refresh the rejected token and replay once.
                        replayed = true
                        // The rejected token is passed to refresh. A second 401 after this replay,
                        // or any 401 on a non-replayable request, ends the loop as
                        // not_authenticated.
                        token = credentials.refresh(token)
                    } else {
                        // One replay only.
                        throw TrainingException(
                            code = "not_authenticated",
                            message = "$base refused this client's credential: ${outcome.error.message}",
                            hint = FailureCodes.remedy("not_authenticated"),
                            retryable = false,
                            status = HttpStatusCode.Unauthorized.value,
                        )
                    }
                }
            }
        }
    }

    /** Apply a request timeout when both a duration and the HttpTimeout plugin are present. */
    fun HttpRequestBuilder.applyTimeout(millis: Long?) {
        // Skipped when the client lacks HttpTimeout, so the same code runs on a client without
        // that plugin.
        if (millis == null || http.pluginOrNull(HttpTimeout) == null) return
        timeout {
            requestTimeoutMillis = millis
            socketTimeoutMillis = millis
        }
    }

    fun unreachable(cause: Throwable): TrainingException =
        TrainingException(
            code = "remote_unreachable",
            message = "$base is not reachable (${cause.message ?: cause::class.simpleName ?: "transport error"})",
            hint = FailureCodes.remedy("remote_unreachable"),
            retryable = true,
            cause = cause,
        )

    /**
     * Map an HTTP error response to the typed taxonomy, reading its body best-effort.
     */
    suspend fun errorFor(response: HttpResponse): TrainingException {
        // An unreadable body becomes an empty payload, so a mapped error is still returned.
        val payload = runCatching { response.bodyAsText() }.getOrDefault("")
        return RemoteErrors.fromBody(response.status, payload, base)
    }

    private sealed interface Attempt<out T> {
        class Done<out T>(val value: T) : Attempt<T>

        class Unauthorized(val error: TrainingException) : Attempt<Nothing>
    }

    companion object {
        const val NO_TIMEOUT: Long = Long.MAX_VALUE

        fun segment(value: String): String = value.encodeURLPathPart()
    }
}
