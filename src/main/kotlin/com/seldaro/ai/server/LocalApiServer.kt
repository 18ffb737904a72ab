package com.seldaro.ai.server

import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.mcp.ContextPackService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import com.seldaro.ai.platform.LoopbackPeerGuard
import kotlinx.coroutines.CancellationException
import java.util.UUID
import java.io.Writer
import io.ktor.server.application.install
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.EngineToken
import com.seldaro.ai.engine.EngineModelsResponse
import androidx.compose.runtime.internal.StabilityInferred
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.McpClientCredential
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolScope
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.UsageSource
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.EngineException
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.GenerationConfig
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.installInboundHostGuard
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.options
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.Volatile
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Local REST API server that exposes Forge's coding intelligence to VS Code / JetBrains extensions.
 * Binds to 127.0.0.1:port only — never exposed to external network.
 *
 * Endpoints:
 *   GET  /forge/v1/health                — health check + provider info
 *   GET  /forge/v1/models                — available models (local/cloud) with health status
 *   POST /forge/v1/context               — push file content to context store
 *   POST /forge/v1/analyze               — analyze code for bugs, security, complexity
 *   POST /forge/v1/completion            — FIM inline code completion
 *   POST /forge/v1/chat                  — non-streaming chat with context
 *   POST /forge/v1/chat/stream           — SSE streaming chat response
 *   POST /forge/v1/generate-tests        — generate unit tests for code
 *   POST /forge/v1/explain               — explain selected code in plain English
 *   POST    /forge/v1/review                  — code review with findings + security analysis
 *   GET  /forge/v1/agent/modes           — list available agent modes
 *   POST /forge/v1/agent/run             — SSE streaming agent step with tool loop (dry-run; no writes)
 *   POST /forge/v1/agent/run/start       — Start async agent run (call-and-poll); returns runId
 *   GET  /forge/v1/agent/run/{runId}     — Poll agent run events from cursor; returns new events + hasMore
 *   DELETE /forge/v1/agent/run/{runId}   — Cancel/remove agent run
 *   GET  /forge/v1/agent/traces/{sessionId} — Query trace steps for a session
 *   GET  /forge/v1/models/installed     — Ollama installed models with canAgent + recommended tag
 *   POST /forge/v1/models/pull          — Pull Ollama model (SSE progress stream)
 *   POST /forge/v1/models/delete        — Delete Ollama model (auth required)
 *   GET  /forge/v1/models/recommended   — Hardcoded recommended coder models
 *   GET  /forge/v1/metrics              — Server health + usage metrics (idle/busy, generation count, stale timeout)
 *
 * When auth token is configured:
 *   POST /forge/v1/pairing/enroll       — extension enrollment (requires one-time enrollment token in JSON body)
 */
class LocalApiServer(
    internal val engineClient: EngineClient,
    internal val contextBuilder: SmartContextBuilder,
    internal val fimBuilder: FIMPromptBuilder,
    internal val credentialStorage: CredentialStorage,
    val agentToolRegistry: ToolRegistry,
    val providerRegistry: AIProviderRegistry,
    private val port: Int = LocalServerPorts.localApi(),
    val agentRunStore: AgentRunStore? = null,
    val pendingEditsStore: PendingEditsStore? = null,
    val fileSystem: FileSystem? = null,
    val repository: AppDataRepository? = null,
    val embeddingRegistry: EmbeddingProviderRegistry? = null,
    /** Optional — provides agent mode listing; null falls back to BUILT_IN_TEMPLATES only. */
    val agentRegistry: com.seldaro.ai.agent.AgentRegistry? = null,
    internal val usageRecorder: UsageRecorder? = null,
    val contextPackService: ContextPackService? = null,
    /** Optional — hooks to fire pre_tool/post_tool/pre_agent/post_agent during agent loops. */
    val hookRegistry: com.seldaro.ai.agent.HookRegistry? = null,
    /** Credential store for MCP client API keys (client-side static keys). */
    internal val mcpCredentials: McpClientCredentialStore = McpClientCredentialStore(credentialStorage, { System.currentTimeMillis() }),
    /** Org policy manager for GET /forge/v1/policies endpoint. */
    val orgPolicyManager: OrgPolicyManager? = null,
    /** SelfVerifier for running verification checks at end of agent runs. */
    val selfVerifier: SelfVerifier? = null,
    /** EditStagingInterceptor that agent runs started over this API stage their writes through (see /v1/edits). */
    val editStagingInterceptor: EditStagingInterceptor? = null,
    /** File indexer for local-api-pack workspace indexing/search. */
    val fileIndexer: FileIndexer? = null,
    /** Settings for install-token bootstrap auth endpoint. */
    val settings: Settings? = null,
    /** Pack registry for GET /forge/v1/modules/registry. */
    val packRegistry: PackRegistry? = null,
    /** Pack activation service for GET /forge/v1/modules/active. */
    internal val packActivation: PackActivation? = null,
    /**
     * Coder-model catalog served by `GET /forge/v1/models/local`.
     * Empty by default so extensions do not show fake models for installations that
     * have not reported their real local model inventory.
     */
    val localModels: List<LocalModelDescriptor> = HARDCODED_LOCAL_MODELS,
    /** Training controller behind the training and local-model routes. */
    val trainingController: TrainingController? = null,
    /** Local model registry; with it, OpenAI-compatible requests for registry models are served from it. */
    val localModelRegistry: LocalModelRegistry? = null,
    /** Router that loads registry models for inference. */
    val inferenceRouter: InferenceRouter? = null,
) {
    // Concurrent map because request handlers may read and write it from several threads at once
    // without extra locking.
    internal val agentRuns = ConcurrentHashMap<String, AgentRun>()

    // Background work the local-model routes start (integrity re-hashes).
    private val trainingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Null until a listener has been created; typed to the CIO engine it embeds.
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    // Replaced with a fresh CompletableDeferred on each start() call.
    @Volatile
    private var readyDeferred: CompletableDeferred<Boolean> = CompletableDeferred()

    /** Resolved port used by the current listener. */
    @Volatile
    var resolvedPort: Int? = null
        // Only this class writes the port; @Volatile makes a new value visible to threads that
        // read it without a lock.
        private set
    @Volatile
    var errorMessage: String? = null
        // Set only from inside this class; waitUntilReady uses it as the failure message when
        // present.
        private set


    /** Suspends until the server socket is bound, or fails after timeout. */
    suspend fun waitUntilReady(timeoutMs: Long): Result<Unit> =
        runCatching { withTimeout(timeoutMs) { readyDeferred.await() } }
            .mapCatching { check(it) }
            .recoverCatching { throw IllegalStateException(errorMessage ?: "Server failed to start") }

    // ── Metrics ───────────────────────────────────────────────────────────────
    internal val requestCount = AtomicInteger(0)
    // Atomic so concurrent handlers can raise and lower the count without a lock; the value is
    // only meaningful if every increment is paired with a decrement.
    internal val activeGenerations = AtomicInteger(0)
    internal val startTimeMs = AtomicLong(0L)

    // ── In-memory context store (local context push from extension) ───────────
    // Guarded by synchronized(contextStore) — see [addContextFile]. Kept as a plain
    // ArrayDeque (not a synchronized wrapper) so the lock is explicit at every
    // read-modify-write site; only the add+evict sequence needs atomicity, and
    // per-read snapshots are taken under the same lock via [contextSnapshot].
    internal val contextStore = ArrayDeque<JsonObject>(CONTEXT_STORE_MAX_SIZE + 1)

    // Decodes request bodies that carry fields this server does not model instead of failing them.
    internal val json = Json {
        ignoreUnknownKeys = true
        // Writes fields even when they hold their default values, so clients always see every key
        // in a response.
        encodeDefaults = true
    }

    /**
     * Append a context file while holding the [contextStore] lock.
     *
     * The add and the size-cap eviction are performed as one atomic sequence,
     * so a concurrent reader can never observe the store between "item added"
     * and "oldest item evicted" at a size that overflows [CONTEXT_STORE_MAX_SIZE].
     */
    internal fun addContextFile(file: JsonObject) = synchronized(contextStore) {
        // The deque is sized CONTEXT_STORE_MAX_SIZE + 1 because the add comes before eviction, so
        // it briefly holds one extra item inside the lock and never needs to grow.
        contextStore.addLast(file)
        // Evicts oldest-first, so the store keeps the newest CONTEXT_STORE_MAX_SIZE pushes; e.g.
        // the 101st push drops the 1st. Outside the lock the size is never above the cap.
        while (contextStore.size > CONTEXT_STORE_MAX_SIZE) contextStore.removeFirst()
    }

    /** Consistent point-in-time copy of the context store (taken under the [contextStore] lock). */
    internal fun contextSnapshot(): List<JsonObject> = synchronized(contextStore) {
        // Copies under the lock so callers can iterate the result without holding it while other
        // requests add or clear.
        contextStore.toList()
    }

    /** Atomically drain the context store (e.g. on `DELETE /forge/v1/context`). */
    internal fun clearContextStore() = synchronized(contextStore) {
        // Takes the same lock as add and snapshot, so a snapshot never sees a partly cleared
        // store.
        contextStore.clear()
    }

    /** Registry-first routing of the OpenAI-compatible routes; null when no registry is wired. */
    internal val registryRouting: RegistryOpenAiRouting? = localModelRegistry?.let { registry ->
        RegistryOpenAiRouting(registry, inferenceRouter, fimBuilder::estimateTokenCount, activeGenerations, ::recordLocalCompletion)
    }

    /** The engine's model list, or null when the engine cannot be reached. */
    internal suspend fun engineModelsOrNull(): EngineModelsResponse? =
        try {
            engineClient.listModels()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    internal val targetResolver: suspend () -> EngineModelsResponse? get() = EngineModelsOrNullTarget(this)

    internal fun openAiTargetLookup(): suspend () -> EngineModelsResponse? = targetResolver

    internal fun targetLookup(): suspend () -> EngineModelsResponse? = targetResolver

    /**
     * 32 hex chars of a random UUID, with hyphens removed, are cut to 24, giving a 29-char id such
     * as "cmpl-" plus 24 hex digits.
     */
    internal fun newRequestId(): String =
        "cmpl-" + UUID.randomUUID().toString().replace("-", "").take(24)

    @JvmName("requireBearerOf")
    internal suspend fun requireBearer(call: ApplicationCall, requestId: String): Boolean = call.requireBearer(requestId)

    internal suspend fun ApplicationCall.requireTrainingBearer(): Boolean = requireBearer(newRequestId())

    @JvmName("respondErrorOf")
    internal suspend fun respondError(call: ApplicationCall, status: HttpStatusCode, message: String, requestId: String) =
        call.respondError(status, message, requestId)

    @JvmName("receiveJsonObjectOf")
    internal suspend fun receiveJsonObject(call: ApplicationCall, requestId: String): JsonObject? =
        call.receiveJsonObject(requestId)

    /** Writes one token as an OpenAI `chat.completion.chunk` server-sent event. */
    internal suspend fun emitChatChunk(writer: Writer, reqId: String, model: String, token: EngineToken) =
        ChatStreamCollector(StringBuilder(), writer, this, reqId, model).emit(token)

    /** Answers a whole chat completion once the engine has produced every token. */
    internal suspend fun handleNonStreamingChatCompletion(
        call: ApplicationCall, reqId: String, model: String, chatPrompt: String, config: GenerationConfig,
    ) {
        activeGenerations.incrementAndGet()
        try {
            val tokens = mutableListOf<String>()
            engineClient.predict(model, chatPrompt, config, true).collect(ChatTokenCollector(tokens))
            val responseText = tokens.joinToString("")
            val promptTokens = fimBuilder.estimateTokenCount(chatPrompt)
            val completionTokens = fimBuilder.estimateTokenCount(responseText)
            recordLocalCompletion(model, promptTokens.toLong(), completionTokens.toLong())
            call.respond(buildJsonObject {
                put("id", reqId)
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
        } catch (e: EngineException) {
            call.respondError(HttpStatusCode.InternalServerError, "Engine error: ${e.message}", reqId)
        } catch (e: Exception) {
            call.respondError(HttpStatusCode.InternalServerError, "Chat completion failed: ${e.message}", reqId)
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

    /** 403 for a setting that only the host itself may change. */
    internal suspend fun respondHostOnlySetting(call: ApplicationCall, requestId: String, key: String) {
        call.respondOpenAiError(
            HttpStatusCode.Forbidden, requestId, FailureCodes.HOST_ONLY_SETTING,
            "'$key' can only be changed on the host", FailureCodes.remedy(FailureCodes.HOST_ONLY_SETTING), false,
        )
    }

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
        val server = this@LocalApiServer
        routing {
            options("{...}") { handleOptions() }
            get("/v1/health") { respondHealth(this) }
            get("/v1/mcp/token") { handleMcpCredential(server) }
            installMcpCredentialRoute(mcpCredentials, requestIdRef())
            get("/v1/status") { handleStatus(this) }
            get("/v1/runtime/status") { respondRuntimeStatus(this) }
            get("/v1/models") { respondModels(this) }
            post("/v1/models/{id}/load") { ModelLoadRoute(server)(this) }
            post("/v1/models/{id}/unload") { handleUnloadModel(this) }
            post("/v1/embeddings") { handleEmbeddings(server) }
            post("/v1/context") { storeContext(this) }
            post("/v1/agent/run") { AgentRunPostHandler(server).handle(this) }
            get("/v1/agent/stream/{id}") { streamTaskEvents(server) }
            delete("/v1/agent/stream/{id}") { deleteTask(server) }
            get("/v1/agent/runs") { agentRunsRoute(this) }
            get("/v1/agents") { agentsRoute(this) }
            get("/v1/edits") { PendingEditsListRoute(server)(this) }
            post("/v1/edits/{id}/apply") { PendingEditApplyRoute(server)(this) }
            post("/v1/edits/{id}/reject") { rejectEdit(server) }
            post("/v1/edits/apply-all") { applyPendingEdits(server) }
            get("/v1/knowledge/search") { respondKnowledgeSearch(this) }
            post("/v1/index/reindex") { ReindexRouteHandler(server).handle(this) }
            get("/v1/providers") { handleProviders(this) }
            post("/v1/providers/{id}/test") { validateProviderRoute(this) }
            get("/v1/policy") { orgPolicyRoute(this) }
            get("/v1/packs") { listPacksRoute(this) }
            post("/v1/packs/{id}/enable") { enablePackRoute(this) }
            post("/v1/packs/{id}/disable") { disablePackRoute(this) }
            get("/v1/config") { GetSettingsHandler(server)(this) }
            post("/v1/config") { handleSettingsPost(server) }
            get("/v1/knowledge/entities") { knowledgeList(this) }
            post("/v1/knowledge/entities") { handleUpsertEntity(this) }
            get("/v1/index/status") { indexStatusRoute(this) }
            post("/v1/index/clear") { ClearIndexHandler(server)(this) }
            post("/v1/completions") { handleCompletionPost(this) }
            post("/v1/chat/completions") { handleChatCompletion(this) }
            installTrainingRoutes(this)
            installLocalModelRoutes(trainingController, localModelRegistry, inferenceRouter, LoopbackPeerGuard.system(), { authorizeTraining(it) }, trainingScope)
        }
    }

    internal suspend fun handleNonStreamingCompletion(
        call: ApplicationCall, reqId: String, model: String, prompt: String,
        config: GenerationConfig, promptTokenEstimate: Int
    ) {
        // The counter goes up before the try and comes down in the finally, so it stays balanced
        // even when prediction, post-processing or the response throws.
        activeGenerations.incrementAndGet()
        try {
            val tokens = mutableListOf<String>()
            // Every token is gathered before anything is sent, so the caller gets nothing until
            // the whole stream has finished.
            engineClient.predict(model, prompt, config, true).collect { token ->
                tokens.add(token.text)
            }

            // The joined text is post-processed as one string, and the count below is taken from
            // that result, so usage matches the returned text.
            val completionText = CompletionPostProcessor.process(tokens.joinToString(""))
            val completionTokens = fimBuilder.estimateTokenCount(completionText)

            recordLocalCompletion(model, promptTokenEstimate.toLong(), completionTokens.toLong())

            call.respond(buildJsonObject {
                put("id", reqId)
                put("object", "text_completion")
                put("model", model)
                // Creation time is in whole seconds; 12_345 ms becomes 12.
                put("created", System.currentTimeMillis() / 1000)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        put("text", completionText)
                        put("logprobs", JsonNull)
                        put("finish_reason", "stop")
                    }
                }
                putJsonObject("usage") {
                    put("prompt_tokens", promptTokenEstimate)
                    put("completion_tokens", completionTokens)
                    // For example, 40 prompt and 12 completion tokens give a total of 52.
                    put("total_tokens", promptTokenEstimate + completionTokens)
                }
            })
        } catch (e: EngineException) {
            // EngineException is matched before the general branch so engine failures keep their
            // own message prefix.
            call.respondError(HttpStatusCode.InternalServerError, "Engine error: ${e.message}", reqId)
        } catch (e: Exception) {
            call.respondError(HttpStatusCode.InternalServerError, "Completion failed: ${e.message}", reqId)
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

    internal suspend fun handleStreamingCompletion(
        call: ApplicationCall,
        reqId: String,
        model: String,
        prompt: String,
        config: GenerationConfig
    ) {
        // Incremented just before the try, so the finally block pairs it with exactly one
        // decrement.
        activeGenerations.incrementAndGet()
        val collected = StringBuilder()
        try {
            call.respondTextWriter(ContentType.Text.EventStream) {
                engineClient.predict(model, prompt, config, true)
                    .collect { token ->
                        collected.append(token.text)
                        write(token.text.lines().joinToString("") { "data: $it\n" } + "\n")
                        // Flushing per token sends each one to the client at once.
                        flush()
                    }
                // Sent only when predict completes without throwing, telling the client the stream
                // ended normally.
                write("data: [DONE]\n\n")
                flush()
            }
            // Usage is recorded only after the whole stream was written, so a failed stream
            // records nothing. Both counts are estimates from fimBuilder.
            val promptTokens = fimBuilder.estimateTokenCount(prompt)
            val completionTokens = fimBuilder.estimateTokenCount(collected.toString())
            recordLocalCompletion(model, promptTokens.toLong(), completionTokens.toLong())
        } catch (e: Exception) {
            // A failure while reporting the error is ignored; the counter is still released below.
            try {
                call.respondError(
                    HttpStatusCode.InternalServerError,
                    "Stream error: ${e.message}",
                    reqId
                )
            } catch (_: Exception) { }
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

    /**
     * Streams the generated tokens as server-sent events, ending with `data: [DONE]`,
     * then records the local usage. Errors before the stream ends are answered with a 500.
     */
    internal suspend fun handleStreamingChatCompletion(
        call: ApplicationCall,
        reqId: String,
        model: String,
        chatPrompt: String,
        config: GenerationConfig,
    ) {
        // The finally block decrements on every exit path, so the count stays balanced even when
        // the error reply throws.
        activeGenerations.incrementAndGet()
        // Holds every emitted token so completion tokens are estimated from the full streamed
        // text.
        val streamed = StringBuilder()
        try {
            // The inner catch turns failures from the engine, the writer or usage recording into a
            // 500 reply; the outer catch only absorbs a failure of that reply.
            try {
                call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                    engineClient.predict(model, chatPrompt, config, true)
                        .collect { token ->
                            streamed.append(token.text)
                            emitChatChunk(this, reqId, model, token)
                        }
                    write("data: [DONE]\n\n")
                    flush()
                }
                // Reached only after the writer block returns, so a stream that fails midway
                // records no usage.
                recordLocalCompletion(
                    model,
                    fimBuilder.estimateTokenCount(chatPrompt).toLong(),
                    fimBuilder.estimateTokenCount(streamed.toString()).toLong(),
                )
            } catch (e: Exception) {
                call.respondError(HttpStatusCode.InternalServerError, "Stream error: ${e.message}", reqId)
            }
        } catch (_: Exception) {
            // A failed error reply is ignored.
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

    internal suspend fun recordLocalCompletion(model: String, promptTokens: Long, completionTokens: Long) {
        val recorder = usageRecorder ?: return
        recorder.record(UsageSource.COMPLETION, "local-ml", model, promptTokens, completionTokens, true)
    }

    /** Builds a ChatML prompt; messages without an object, role or content are skipped. */
    internal fun buildChatPrompt(messages: JsonArray): String = buildString {
        for (element in messages) {
            val msg = element.jsonObjectOrNull ?: continue
            val role = msg.stringOrNull("role") ?: continue
            val content = msg.stringOrNull("content") ?: continue
            append("<|im_start|>$role\n")
            append("$content<|im_end|>\n")
        }
        // Always appended, even for an empty or fully skipped array, leaving an open assistant
        // turn.
        append("<|im_start|>assistant\n")
    }

    internal suspend fun ApplicationCall.requireBearer(requestId: String): Boolean =
        resolveCredential(requestId) != null

    internal suspend fun ApplicationCall.resolveCredential(
        requestId: String,
    ): McpClientCredential? {
        // Migrate any legacy token first so an install that only has the old token is not reported
        // as unprovisioned.
        mcpCredentials.migrateLegacyToken()
        // An empty store answers 503 rather than 401, keeping "nothing provisioned yet" distinct
        // from "wrong token".
        if (mcpCredentials.list().isEmpty()) {
            respondError(
                HttpStatusCode.ServiceUnavailable,
                "Bearer token not yet provisioned",
                requestId,
            )
            return null
        }

        // A missing header becomes an empty string, and a header without the exact "Bearer "
        // prefix is passed to verify whole after trimming.
        val actual = request.headers[HttpHeaders.Authorization]
            ?.removePrefix("Bearer ")
            ?.trim()
            ?: ""
        // Verify against the LOCAL_API tool surface.
        val credential = mcpCredentials.verify(actual, ToolSurfaceId.LOCAL_API)
        if (credential != null) return credential

        // The challenge header goes on before respondError, because headers cannot be added once
        // the response is sent.
        response.headers.append(
            HttpHeaders.WWWAuthenticate,
            "Bearer realm=\"seldaro-ai\"",
        )
        respondError(
            HttpStatusCode.Unauthorized,
            "Invalid or missing bearer token",
            requestId,
        )
        return null
    }

    /**
     * Returns `true` when [scope] grants no write tools + no exec. A scope
     * without a tool allow-list (`allowedTools` null) is treated as
     * write-allowing.
     */
    internal fun isReadOnlyScope(scope: com.seldaro.ai.agent.ToolScope): Boolean {
        // Exec always makes the scope writable, whatever the allow-list says.
        if (scope.allowExec) return false
        val allow = scope.allowedTools ?: return false
        // An empty allow-list names no write tool, so it counts as read-only.
        val denied = allow.none { it in com.seldaro.ai.agent.ToolScope.WRITE_TOOL_PATH_ARGS.keys }
        return denied
    }

    /**
     * Probe a provider's availability with a hard 2.5s cap. Any exception
     * OR timeout yields null = "unknown".
     */
    internal suspend fun probeAvailability(provider: AIProvider): Boolean? =
        withTimeoutOrNull(2_500) {
            runCatching { com.seldaro.ai.ai.ProviderAvailability.isAvailable(provider) }
                .getOrElse { null }
        }

    /**
     * Settings key under which a provider's API key is stored.
     */
    internal fun providerCredentialKey(identifier: String): String = "${identifier}_api_key"

    internal fun readSetting(store: Settings, key: String): String? {
        // getStringOrNull returns null when the stored value isn't a
        // String even if the key exists, so try a few types.
        if (!store.hasKey(key)) return null
        // String is tried first; a value stored as Int 3 comes back as "3".
        return store.getStringOrNull(key)
            ?: store.getIntOrNull(key)?.toString()
            ?: store.getLongOrNull(key)?.toString()
            ?: store.getBooleanOrNull(key)?.toString()
            ?: store.getDoubleOrNull(key)?.toString()
    }

    internal suspend fun ApplicationCall.respondPackToggle(
        requestId: String,
        packId: String?,
        enabled: Boolean,
    ) {
        // Copied to locals so the null checks smart-cast the nullable properties.
        val activation = packActivation
        val registry = packRegistry
        if (activation == null || registry == null) {
            respondError(
                HttpStatusCode.ServiceUnavailable,
                "Domain packs not available",
                requestId,
            )
            return
        }
        if (packId.isNullOrBlank()) {
            respondError(HttpStatusCode.BadRequest, "Missing pack id", requestId)
            return
        }
        // Unknown ids answer 404 here, so setEnabled is only reached with a registered pack id.
        val exists = registry.get(packId) != null
        if (!exists) {
            respondError(HttpStatusCode.NotFound, "Unknown pack: $packId", requestId)
            return
        }
        activation.setEnabled(packId, enabled)
        respond(
            buildJsonObject {
                put("id", requestId)
                put("pack", packId)
                put("enabled", enabled)
            },
        )
    }

    /**
     * Parse a request body as a JSON object, consuming it as **raw text** so a
     * malformed body is reported as a tidy `400 Bad Request` error rather than
     * Ktor's own opaque content-negotiation refusal. Returns null after
     * responding on failure.
     */
    internal suspend fun ApplicationCall.receiveJsonObject(requestId: String): JsonObject? {
        val text = try {
            // Falls back to UTF-8 when the Content-Type names no charset.
            val cs = request.contentCharset() ?: Charsets.UTF_8
            receive<ByteReadChannel>().readRemaining().readText(cs)
        } catch (_: Exception) {
            respondError(HttpStatusCode.BadRequest, "Invalid request body", requestId)
            return null
        }
        return try {
            // A valid array or primitive body throws at .jsonObject and also gets the 400 below.
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            respondError(HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", requestId)
            null
        }
    }

    /** Snapshot of how much a directory is indexed. */
    internal suspend fun describeIndexState(repo: AppDataRepository, directory: IndexedDirectory): IndexState {
        val files = repo.countFilesForDirectory(directory.id)
        val symbols = repo.symbolCountForDirectory(directory.id)
        // A failed embedding lookup counts as no embeddings so the snapshot is still returned;
        // count failures still propagate.
        val hasEmbeddings = try {
            repo.embeddingHashesForDirectory(directory.id).isNotEmpty()
        } catch (e: Exception) {
            false
        }
        return IndexState(files, symbols, hasEmbeddings)
    }

    /** Length-safe, constant-time string comparison. */
    internal fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // OR-accumulating the XOR of each char pair means the loop never exits early, and any
        // mismatch leaves a nonzero bit ('a' 97 xor 'b' 98 = 3).
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    /**
     * Records [run]'s completion with [status], its transcript and token/cost totals. Guarded by
     * [AgentRun.persistedTerminal] so it persists at most once.
     */
    internal suspend fun persistRunCompletion(run: AgentRun, status: String) {
        // The flag is claimed before anything else, so concurrent or repeated calls persist at
        // most once. It stays set even when there is no store or the write fails, so nothing is
        // retried.
        if (!run.persistedTerminal.compareAndSet(false, true)) return
        val store = agentRunStore ?: return
        try {
            val messages = run.loop.messages.value
            // Input tokens cover only the prompt, not tool results fed back to the model.
            val inputTokens = TokenEstimator.estimate(run.prompt, run.model)
            val outputTokens = TokenEstimator.estimate(
                messages
                    .filter { it.role == MessageRole.ASSISTANT }
                    .joinToString("\n") { it.content },
                run.model,
            )
            // Dollars become integer micro-dollars, truncated: 0.0123 gives 12300. A null estimate
            // is stored as 0.
            val cost = ModelRegistry.estimateCost(run.model, inputTokens.toInt(), outputTokens.toInt())
                ?.let { (it * 1_000_000).toLong() } ?: 0L
            // This counts each write_file/edit_file tool message, so repeated edits to one file
            // count more than once.
            val edits = messages.count {
                it.role == MessageRole.TOOL &&
                    (it.toolName == "write_file" || it.toolName == "edit_file")
            }.toLong()
            store.recordCompletion(
                id = run.id,
                status = status,
                completedAt = System.currentTimeMillis(),
                inputTokens = inputTokens.toLong(),
                outputTokens = outputTokens.toLong(),
                costMicros = cost,
                editCount = edits,
                transcriptJson = transcriptJson(messages),
            )
        } catch (e: Exception) {
            // Best-effort: a failed write is ignored.
        }
    }

    internal fun transcriptJson(messages: List<AgentMessage>): String = json.encodeToString(
        JsonArray.serializer(),
        buildJsonArray {
            messages.forEach { m ->
                addJsonObject {
                    put("role", m.role.name)
                    put("content", m.content)
                    put("toolName", m.toolName)
                }
            }
        },
    )

    /** Summary record of this run in its starting, `running` state. */
    internal fun AgentRun.toStartRecord(): AgentRunRecord = AgentRunRecord(
        id = id,
        title = prompt.take(60).trim().ifEmpty { id },
        prompt = prompt,
        model = model,
        providerId = providerId,
        status = "running",
        source = source,
        startedAt = startedAtMs,
        agentId = agentId,
        agentVersion = agentVersion,
    )

    /** Live summary of the run: the [persisted] record once processing has finished, else one built from the in-memory run. */
    internal fun AgentRun.toLiveRecord(persisted: AgentRunRecord?): AgentRunRecord {
        // A run whose scope is no longer active counts as finished, even if isProcessing still
        // reads true.
        val stillProcessing = scope.isActiveSafe() && loop.isProcessing.value
        // Once processing has finished, the stored record is the source of truth.
        if (!stillProcessing && persisted != null) return persisted
        val base = toStartRecord()
        val status = when {
            stillProcessing -> "running"
            else -> persisted?.status ?: "completed"
        }
        return base.copy(status = status, completedAt = persisted?.completedAt)
    }

    /**
     * Render a single-file unified diff from [original] → [updated]. Returns `""` when identical.
     * Each run of changed lines becomes one hunk, without context lines.
     */
    internal fun unifiedDiff(path: String, original: String?, updated: String): String {
        // A null original is diffed as an empty file, so a new file shows as all additions.
        val ops = com.seldaro.ai.util.diffLines(original ?: "", updated)
        val changes = ops.filter { it !is com.seldaro.ai.util.DiffOp.Equal }
        if (changes.isEmpty()) return ""
        return buildString {
            appendLine("--- a/$path")
            appendLine("+++ b/$path")
            // Group the op stream into hunks separated by runs of Equal lines.
            var oldLine = 1
            var newLine = 1
            var i = 0
            while (i < ops.size) {
                // Equal lines advance both counters, which keeps the next hunk's start lines in
                // step with both files.
                if (ops[i] is com.seldaro.ai.util.DiffOp.Equal) { oldLine++; newLine++; i++; continue }
                val removed = mutableListOf<String>()
                val added = mutableListOf<String>()
                val hunkOldStart = oldLine
                val hunkNewStart = newLine
                while (i < ops.size && ops[i] !is com.seldaro.ai.util.DiffOp.Equal) {
                    when (val op = ops[i]) {
                        is com.seldaro.ai.util.DiffOp.Delete -> { removed += op.text; oldLine++ }
                        is com.seldaro.ai.util.DiffOp.Insert -> { added += op.text; newLine++ }
                        is com.seldaro.ai.util.DiffOp.Equal -> Unit
                    }
                    i++
                }
                // A side with no lines reports the line before the change, with a count of 0.
                // Three Equal lines then two inserts give "@@ -3,0 +4,2 @@".
                appendLine("@@ -${if (removed.isEmpty()) hunkOldStart - 1 else hunkOldStart},${removed.size} +${if (added.isEmpty()) hunkNewStart - 1 else hunkNewStart},${added.size} @@")
                removed.forEach { appendLine("-$it") }
                added.forEach { appendLine("+$it") }
            }
        }
    }

    internal suspend fun ApplicationCall.respondError(
        status: HttpStatusCode,
        message: String,
        requestId: String,
    ) {
        // The status is set first because respond here is given only the JSON body.
        response.status(status)
        respond(
            buildJsonObject {
                put("id", requestId)
                putJsonObject("error") {
                    put("code", status.value)
                    put("message", message)
                }
            },
        )
    }

    companion object {
        /**
         * Used when neither the constructor nor `SELDARO_LOCAL_API_PORT` names a port.
         */
        const val DEFAULT_PORT = LocalServerPorts.DEFAULT_LOCAL_API
        const val SERVER_VERSION = "1.0.0"
        /**
         * Together with MAX_CONTEXT_CONTENT_CHARS this caps the context store at about 100 ×
         * 1,000,000 = 100,000,000 characters.
         */
        const val CONTEXT_STORE_MAX_SIZE = 100
        /**
         * Maximum length accepted for a pushed context file's `content` field.
         * Combined with [CONTEXT_STORE_MAX_SIZE] this bounds the in-memory context
         * store to roughly `CONTEXT_STORE_MAX_SIZE * MAX_CONTEXT_CONTENT_CHARS`
         * characters instead of letting a single request carry an unbounded body.
         */
        const val MAX_CONTEXT_CONTENT_CHARS = 1_000_000
        const val TAG_MODELS = "LocalApiServer"

        /** Maximum number of agent runs that may be in a non-terminal state concurrently. */
        const val AGENT_RUN_MAX_ACTIVE = 32

        /** How long we wait to reach a provider's local endpoint when probing offline reachability. */
        const val PROVIDER_PROBE_TIMEOUT_MS = 2_500L

        const val DEFAULT_KNOWLEDGE_KIND = "note"

        /** Settings a remote caller may not change through `POST /v1/config`: where the host connects and what it trains on. */
        val HOST_ONLY_SETTING_KEYS: Set<String> = setOf("ollama_base_url", "comfyui_base_url", "training_targets_json")

        /**
         * Empty default catalog. Device integrations may supply real `localModels`, but
         * the server must not invent availability for an otherwise empty
         * installation.
         */
        val HARDCODED_LOCAL_MODELS: List<LocalModelDescriptor> = emptyList()
    }

}
