package com.seldaro.ai.server

import com.seldaro.ai.platform.installInboundHostGuard
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.routing.routing
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

class LocalApiServer(
    private val port: Int,
    private val startTimeMs: AtomicLong,
    private val json: Json,
) {
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null
    @Volatile private var readyDeferred: CompletableDeferred<Boolean> = CompletableDeferred()
    @Volatile private var resolvedPort: Int? = null
    @Volatile private var errorMessage: String? = null

    /**
     * getCompleted() is read only after isCompleted, so it never throws. A server that stopped or
     * timed out reports false.
     */
    val isRunning: Boolean get() = server != null && readyDeferred.isCompleted && readyDeferred.getCompleted()
    val actualPort: Int? get() = resolvedPort
    fun lastError(): String? = errorMessage

    /**
     * Starts the local HTTP server on 127.0.0.1 and suspends until the server has
     * fired its ApplicationStarted lifecycle event (or a 10s timeout fires).
     * Returns whether the server is ready.
     */
    suspend fun start(): Boolean {
        // Only a successful earlier start short-circuits. A deferred completed with false is
        // replaced below, so a failed or stopped server can be started again.
        if (readyDeferred.isCompleted && readyDeferred.getCompleted()) return true
        readyDeferred = CompletableDeferred()
        errorMessage = null
        return try {
            val embedded = embeddedServer(CIO, port = port, host = "127.0.0.1") {
                // Host header guard, installed before content negotiation, CORS
                // and any route handler.
                installInboundHostGuard("LocalApiServer")

                install(ContentNegotiation) {
                    json(json)
                }
                install(CORS) {
                    allowHost("localhost", schemes = listOf("http", "https"))
                    allowHost("127.0.0.1", schemes = listOf("http", "https"))
                    allowHeader(HttpHeaders.ContentType)
                    allowHeader(HttpHeaders.Authorization)
                    allowHeader(HttpHeaders.Accept)
                    allowHeader("X-Requested-With")
                    allowMethod(io.ktor.http.HttpMethod.Get)
                    allowMethod(io.ktor.http.HttpMethod.Post)
                    allowMethod(io.ktor.http.HttpMethod.Options)
                    // Required for any non-simple request (e.g. Content-Type:
                    // application/json) to get a successful preflight response.
                    allowNonSimpleContentTypes = true
                    allowCredentials = true
                }
                monitor.subscribe(ApplicationStarted) {
                    // Records when the server actually began serving, not when start() was called.
                    startTimeMs.set(System.currentTimeMillis())
                    if (!readyDeferred.isCompleted) readyDeferred.complete(true)
                }
                monitor.subscribe(ApplicationStopped) {
                    if (!readyDeferred.isCompleted) readyDeferred.complete(false)
                }
                configureRouting()
            }
            embedded.start(wait = false)
            server = embedded

            val ok = withTimeoutOrNull(10_000) { readyDeferred.await() } ?: false
            if (!ok) {
                // Keeps any message already recorded and only adds the timeout text when none
                // exists.
                errorMessage = errorMessage ?: "Local API server did not signal ApplicationStarted within 10s"
                if (!readyDeferred.isCompleted) readyDeferred.complete(false)
                return false
            }
            // With port 0 the engine binds an ephemeral port, and the connector reports the real
            // one. The configured port is the fallback when no connector is reported.
            resolvedPort = embedded.engine.resolvedConnectors().firstOrNull()?.port ?: port
            true
        } catch (e: Exception) {
            errorMessage = "Failed to start: ${e.message}"
            if (!readyDeferred.isCompleted) readyDeferred.complete(false)
            false
        }
    }

    fun stop() {
        // 500 ms grace period, then at most 2 s before a forced shutdown.
        server?.stop(500, 2_000)
        server = null
        resolvedPort = null
        // Wakes any start() still awaiting this deferred with false instead of leaving it to hit
        // the 10s timeout. A fresh deferred then keeps isRunning false until the next
        // ApplicationStarted.
        if (!readyDeferred.isCompleted) readyDeferred.complete(false)
        readyDeferred = CompletableDeferred()
    }

    suspend fun restart(): Boolean {
        stop()
        return start()
    }

    private fun Application.configureRouting() {
        routing {
        }
    }

}
