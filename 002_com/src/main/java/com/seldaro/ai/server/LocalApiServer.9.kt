/*
 * Runs a Ktor server on the Netty engine, bound to the loopback address, with CORS limited to
 * localhost origins, JSON content negotiation, SSE and a catch-all exception handler, and then
 * wires each path to a handler. start must run before any request is served; it does nothing while
 * an engine exists, and stop clears the stream registry, halts the engine and nulls it so start
 * can run again. The response builders produce OpenAI-shaped JSON, and respondError turns failures
 * into an error object whose type comes from the status. localRequestContext admits a request only
 * from a loopback host carrying the exact bearer credential, and chunkText groups words into
 * pieces near a target length.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.model.AgentMessage
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.options
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.sse.ServerSentEvent
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Embedded Ktor local API server — OpenAI-compatible endpoints.
 *
 * ## Endpoints
 *
 * ### Health / discovery
 * - `GET  /v1/health`               — liveness probe
 * - `GET  /v1/models`               — list available models
 * - `GET  /v1/mcp/token`            — local loopback trust context
 * - `GET  /v1/status`               — full server status
 *
 * ### Inference (OpenAI-compatible)
 * - `POST /v1/completions`          — text completions
 * - `POST /v1/chat/completions`     — multi-turn chat
 * - `POST /v1/embeddings`           — embedding vectors
 *
 * ### Agent pipeline
 * - `POST /v1/agent/run`            — run an agent chain with a prompt
 * - `GET  /v1/agent/stream/{id}`    — SSE stream of a running agent job
 * - `GET  /v1/agent/runs`           — list agent run history
 *
 * ### Context / retrieval
 * - `POST /v1/context`              — get context block for a file/prompt
 * - `GET  /v1/edits`                — pending multi-file edit list
 * - `POST /v1/edits/{id}/apply`     — mark an edit applied
 * - `POST /v1/edits/{id}/reject`    — reject an edit
 *
 * ### Knowledge / retrieval
 * - `GET  /v1/knowledge/search`     — knowledge search
 * - `POST /v1/index/reindex`        — trigger project reindex
 */
@OptIn(ExperimentalSerializationApi::class)
class LocalApiServer(
    private val bridge               : EmbeddedLlamaBridge,
    private val inference            : InferenceRouter,
    private val runAgentUseCase      : RunAgentUseCase,
    private val getContextUseCase    : GetContextUseCase,
    private val getEditsUseCase      : GetEditsUseCase,
    private val buildIndexUseCase    : BuildIndexUseCase,
    private val mcpCredentials       : McpClientCredentialStore,
    private val managedModelRuntime  : ManagedModelRuntime? = null
) {
    private val log = AppLogger("LocalApiServer")

    /**
     * The same instance feeds ContentNegotiation, so request bodies with extra keys or lenient
     * syntax still parse, and default-valued properties are always written out in responses.
     */
    private val json = Json {
        ignoreUnknownKeys  = true
        encodeDefaults     = true
        isLenient          = true
    }

    // In-flight agent streaming jobs: id → channel
    private val activeStreams = mutableMapOf<String, MutableSharedFlow<ServerSentEvent>>()

    /**
     * Null means no server is running; start checks this to refuse a second bind, and stop resets
     * it.
     */
    private var engine: EmbeddedServer<*, *>? = null

    fun start(port: Int) {
        if (engine != null) return
        // The host argument binds only the IPv4 loopback interface, so other machines cannot reach
        // the port even before any per-request host check.
        engine = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            platformConfigureServer()
            install(CORS) {
                allowHost("localhost", schemes = listOf("http"))
                allowHost("127.0.0.1", schemes = listOf("http"))
                allowHeader(HttpHeaders.ContentType)
                allowHeader(HttpHeaders.Authorization)
                allowHeader(HttpHeaders.AccessControlAllowOrigin)
                allowMethod(HttpMethod.Get)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Patch)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Options)
            }
            install(ContentNegotiation) { json(json) }
            install(SSE)
            // Any exception a handler does not catch is logged with the request URI and sent back
            // in the error body shape; errorStatusFor picks the status, and a null exception
            // message becomes a generic text.
            install(StatusPages) {
                exception<Throwable> { call, cause ->
                    log.error("request failed for ${call.request.local.uri}", cause)
                    respondError(call, com.seldaro.ai.util.errorStatusFor(cause), cause.message ?: "Internal server error")
                }
            }
            log.info("java.library.path: ${System.getProperty("java.library.path")}")
            log.info("Binding to 127.0.0.1:$port…")
            configureRouting()
        }
        // wait = false returns at once, so the caller's thread is not blocked; the listening log
        // line follows the start call, not a confirmed bind.
        engine!!.start(wait = false)
        log.info("Local API server listening on 127.0.0.1:$port")
    }

    fun stop() {
        // Registered stream flows are dropped before the engine stops, so a later start begins
        // with an empty registry.
        activeStreams.clear()
        // Arguments are milliseconds: a one-second grace period for in-flight calls and a
        // two-second hard timeout.
        engine?.stop(1000, 2000)
        engine = null
        log.info("Local API server stopped")
    }

    // ── Routing ───────────────────────────────────────────────────────────────

    private fun Application.configureRouting() {
        routing {
            // The wildcard path answers every OPTIONS request, including CORS preflights, with 200
            // and an empty body.
            options("{...}") { call.respond(HttpStatusCode.OK) }
            get("/v1/health") { handleHealth() }
            get("/v1/mcp/token") { handleMcpToken() }
            // The credential is passed as a lambda, so it is read from the store on each use
            // rather than captured once at startup.
            installMcpCredentialRoute(mcpCredentials, { mcpCredentials.current() })
            get("/v1/status") { handleStatus() }
            get("/v1/models") { handleListModels() }
            post("/v1/models/{id}/load") { handleLoadModel() }
            post("/v1/models/{id}/unload") { handleUnloadModel() }
            post("/v1/embeddings") { handleEmbeddings() }
            post("/v1/context") { handleContext() }
            post("/v1/agent/run") { handleAgentRun() }
            get("/v1/agent/stream/{id}") { handleAgentStream() }
            delete("/v1/agent/stream/{id}") { handleCancelAgentStream() }
            get("/v1/agent/runs") { handleAgentRuns() }
            get("/v1/agents") { handleListAgents() }
            get("/v1/edits") { handleListEdits() }
            post("/v1/edits/{id}/apply") { handleApplyEdit() }
            post("/v1/edits/{id}/reject") { handleRejectEdit() }
            post("/v1/edits/apply-all") { handleApplyAllEdits() }
            get("/v1/knowledge/search") { handleKnowledgeSearch() }
            post("/v1/index/reindex") { handleReindex() }
            get("/v1/providers") { handleListProviders() }
            post("/v1/providers/{id}/test") { handleTestProvider() }
            get("/v1/policy") { handlePolicy() }
            get("/v1/packs") { handleListPacks() }
            post("/v1/packs/{id}/enable") { handleEnablePack() }
            post("/v1/packs/{id}/disable") { handleDisablePack() }
            get("/v1/config") { handleGetConfig() }
            post("/v1/config") { handleUpdateConfig() }
            get("/v1/knowledge/entities") { handleListEntities() }
            post("/v1/knowledge/entities") { handleAddEntity() }
            get("/v1/index/status") { handleIndexStatus() }
            post("/v1/index/clear") { handleClearIndex() }
            post("/v1/completions") { handleCompletions() }
            post("/v1/chat/completions") { handleChatCompletions() }
        }
    }

    private data class LocalRequestContext(val isLoopback: Boolean, val authenticated: Boolean)

    /**
     * The loopback check runs before the token check, so a remote caller gets 403 without the
     * token being compared; on failure the response has already been sent and null tells the
     * caller to stop.
     */
    private suspend fun RoutingContext.localRequestContext(server: LocalApiServer, mcpCredentials: McpClientCredentialStore): LocalRequestContext? {
        val remoteHost = call.request.local.remoteHost
        /**
         * The remote host is matched only against these exact strings.
         */
        val isLoopback = remoteHost == "127.0.0.1" || remoteHost == "::1" || remoteHost == "localhost"
        if (!isLoopback) {
            call.respond(HttpStatusCode.Forbidden, mapOf("error" to "local API is restricted to 127.0.0.1"))
            return null
        }
        val expected = mcpCredentials.current()
        val authHeader = call.request.header(HttpHeaders.Authorization)
        /**
         * The header must match exactly, scheme, single space and case included: if current()
         * returns abc, only "Bearer abc" passes; a missing header is null and never matches.
         */
        if (authHeader != "Bearer $expected") {
            call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "missing or invalid MCP bearer token"))
            return null
        }
        /**
         * isLoopback is always true here because non-loopback hosts returned earlier.
         */
        return LocalRequestContext(isLoopback, true)
    }

    // ── Responses ─────────────────────────────────────────────────────────────

    private suspend fun RoutingContext.handleNonStreamingCompletion(
        model: String,
        completionText: String,
        promptTokenEstimate: Int,
        completionTokens: Int
    ) {
        // The created field is Unix time in seconds, and there is always exactly one choice, at
        // index 0, with finish_reason stop.
        call.respond(buildJsonObject {
            put("id", newRequestId())
            put("object", "text_completion")
            put("created", System.currentTimeMillis() / 1000)
            put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("text", completionText)
                    put("index", 0)
                    put("finish_reason", "stop")
                }
            }
            putJsonObject("usage") {
                put("prompt_tokens", promptTokenEstimate)
                put("completion_tokens", completionTokens)
                // The total is the plain sum of the two counts passed in, for example 12 prompt
                // and 30 completion tokens give 42.
                put("total_tokens", promptTokenEstimate + completionTokens)
            }
        })
    }

    private suspend fun RoutingContext.handleNonStreamingChatCompletion(
        model: String,
        responseText: String,
        promptTokens: Int,
        completionTokens: Int
    ) {
        // Same envelope as the text completion, but the choice wraps the reply in an assistant
        // message object instead of a bare text field.
        call.respond(buildJsonObject {
            put("id", newRequestId())
            put("object", "chat.completion")
            put("created", System.currentTimeMillis() / 1000)
            put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    putJsonObject("message") {
                        put("role", "assistant")
                        put("content", responseText)
                    }
                    put("finish_reason", "stop")
                }
            }
            putJsonObject("usage") {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", completionTokens)
                put("total_tokens", promptTokens + completionTokens)
            }
        })
    }

    /**
     * Each role is written as the lowercase enum name, and the tool key is present only when the
     * message carries a tool name.
     */
    private fun transcriptJson(messages: List<AgentMessage>): JsonObject = buildJsonObject {
        putJsonArray("messages") {
            for (m in messages) {
                addJsonObject {
                    put("role", m.role.name.lowercase())
                    put("content", m.content)
                    m.toolName?.let { put("tool", it) }
                }
            }
        }
    }

    /** Maps an HTTP status to the error `type` reported in error bodies. */
    private fun errorTypeForStatus(status: HttpStatusCode): String = when {
        // Only these statuses get a specific type: 403 falls through to api_error, and any status
        // of 500 or above, such as 503, becomes server_error.
        status.value == 400 -> "invalid_request_error"
        status.value == 401 -> "authentication_error"
        status.value == 404 -> "not_found_error"
        status.value == 429 -> "rate_limit_error"
        status.value >= 500 -> "server_error"
        else -> "api_error"
    }

    /**
     * The numeric status is written both as the HTTP status and as the code field inside the error
     * object.
     */
    private suspend fun respondError(call: ApplicationCall, status: HttpStatusCode, message: String) {
        call.respond(status, buildJsonObject {
            putJsonObject("error") {
                put("message", message)
                put("type", errorTypeForStatus(status))
                put("code", status.value)
            }
        })
    }

    /**
     * The UUID's 32 hex digits lose their hyphens and are cut to 24, so ids are 29 characters
     * including the cmpl- prefix.
     */
    internal fun newRequestId(): String =
        "cmpl-" + UUID.randomUUID().toString().replace("-", "").take(24)

    /**
     * Words are grouped greedily: a word joins the current chunk unless that would push it past
     * the target, which is at least 12 characters. With approxChars 10 the target is 12, so "the
     * quick brown fox" yields "the quick" and "brown fox" because "the quick brown" is 15 long.
     */
    fun chunkText(text: String, approxChars: Int): List<String> {
        val target = approxChars.coerceAtLeast(12)
        // Only single spaces split the text; blank pieces from runs of spaces are dropped, while
        // newlines and tabs stay inside words.
        val words = text.trim().split(" ").filter { it.isNotBlank() }
        // Empty or all-space input comes back untrimmed as a one-element list, not as an empty
        // list.
        if (words.isEmpty()) return listOf(text)
        val out = mutableListOf<String>()
        var current = StringBuilder()
        for (word in words) {
            val next = if (current.isEmpty()) word else "${current} $word"
            // The current.isNotEmpty() test keeps a single word longer than the target whole as
            // its own chunk instead of emitting an empty chunk before it.
            if (next.length > target && current.isNotEmpty()) {
                out += current.toString()
                current = StringBuilder().append(word)
            } else {
                current = StringBuilder(next)
            }
        }
        // The last partial chunk is flushed after the loop, since the loop only emits a chunk when
        // the next word overflows it.
        if (current.isNotEmpty()) out += current.toString()
        return out
    }

    companion object {
        /**
         * The list is empty, so anything that reads it sees no built-in model descriptors.
         */
        val HARDCODED_LOCAL_MODELS: List<LocalModelDescriptor> = emptyList()
    }

}
