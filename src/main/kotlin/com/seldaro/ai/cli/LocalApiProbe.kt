/*
 * Checks whether a local API is up by issuing one GET to its status path, with the HTTP client's
 * timeouts and a coroutine timeout both set to the same limit; the client is closed after every
 * call.
 */
package com.seldaro.ai.cli

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns true only when the API's `/v1/status` reports HTTP 200. A non-200, a refused
 * connection, or the probe timing out all count as no API running.
 */
suspend fun probeLocalApi(baseUrl: String, timeoutMs: Long = DEFAULT_PROBE_TIMEOUT_MS): Boolean {
    val client = HttpClient(Java) {
        // Non-2xx replies come back as responses instead of exceptions, so only the status
        // comparison decides.
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = timeoutMs
            connectTimeoutMillis = timeoutMs
            socketTimeoutMillis = timeoutMs
        }
    }
    try {

        return withTimeoutOrNull(timeoutMs) {
            try {
                val url = baseUrl.trimEnd('/') + STATUS_PATH
                val response = client.prepareGet(url).execute()
                response.status == HttpStatusCode.OK
            } catch (e: CancellationException) {
                throw CancellationException("probeLocalApi timed out after ${timeoutMs}ms")
            } catch (e: Exception) {
                false
            }
        } ?: false
    } finally {
        client.close()
    }
}

const val STATUS_PATH = "/v1/status"

const val DEFAULT_PROBE_TIMEOUT_MS: Long = 1500
