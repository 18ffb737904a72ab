package com.seldaro.ai.server

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.policy.OrgPolicyManager
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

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
    private val engineClient: EngineClient,
    private val contextBuilder: SmartContextBuilder,
    private val fimBuilder: FIMPromptBuilder,
    private val credentialStorage: CredentialStorage,
    val agentToolRegistry: ToolRegistry,
    val providerRegistry: AIProviderRegistry,
    val conversationSummarizer: ConversationSummarizer,
    private val port: Int = DEFAULT_PORT,
    val agentRunStore: AgentRunStore? = null,
    val pendingEditsStore: PendingEditsStore? = null,
    val fileSystem: FileSystem? = null,
    val repository: AppDataRepository? = null,
    val embeddingRegistry: EmbeddingProviderRegistry? = null,
    /** Optional — provides agent mode listing; null falls back to BUILT_IN_TEMPLATES only. */
    val agentRegistry: com.seldaro.ai.agent.AgentRegistry? = null,
    private val usageRecorder: UsageRecorder? = null,
    val contextPackService: ContextPackService? = null,
    /** Optional — hooks to fire pre_tool/post_tool/pre_agent/post_agent during agent loops. */
    val hookRegistry: com.seldaro.ai.agent.HookRegistry? = null,
    /** Credential store for MCP client API keys (client-side static keys). */
    private val mcpCredentials: McpClientCredentialStore = McpClientCredentialStore(credentialStorage, { System.currentTimeMillis() }),
    /** Org policy manager for GET /forge/v1/policies endpoint. */
    val orgPolicyManager: OrgPolicyManager? = null,
    /** SelfVerifier for running verification checks at end of agent runs. */
    val selfVerifier: SelfVerifier? = null,
    /** EditStagingInterceptor for /runs/{id}/stage-edit endpoint. */
    val editStagingInterceptor: EditStagingInterceptor? = null,
    /** File indexer for local-api-pack workspace indexing/search. */
    val fileIndexer: FileIndexer? = null,
    /** Settings for install-token bootstrap auth endpoint. */
    val settings: Settings? = null,
    /** Pack registry for GET /forge/v1/modules/registry. */
    val packRegistry: PackRegistry? = null,
    /** Pack activation service for GET /forge/v1/modules/active. */
    private val packActivation: PackActivation? = null,
    /**
     * Coder-model catalog served by `GET /forge/v1/models/local`.
     * Empty by default so extensions do not show fake models for installations that
     * have not reported their real local model inventory.
     */
    val localModels: List<LocalModelDescriptor> = HARDCODED_LOCAL_MODELS
) {
    // Concurrent map because request handlers may read and write it from several threads at once
    // without extra locking.
    private val agentRuns = ConcurrentHashMap<String, AgentRun>()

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

    // True only once readyDeferred has completed with true; a start that completed it with false
    // also reads as not running, and a pending one reads as false without suspending.
    val isRunning: Boolean get() = readyDeferred.isCompleted && readyDeferred.getCompleted()

    /** Suspends until the server socket is bound, or fails after timeout. */
    suspend fun waitUntilReady(timeoutMs: Long): Result<Unit> =
        runCatching { withTimeout(timeoutMs) { readyDeferred.await() } }
            .map {}
            .recoverCatching { throw IllegalStateException(errorMessage ?: "Server failed to start") }

    // ── Metrics ───────────────────────────────────────────────────────────────
    private val requestCount = AtomicInteger(0)
    // Atomic so concurrent handlers can raise and lower the count without a lock; the value is
    // only meaningful if every increment is paired with a decrement.
    private val activeGenerations = AtomicInteger(0)
    private val startTimeMs = AtomicLong(0L)

    // ── In-memory context store (local context push from extension) ───────────
    // Guarded by synchronized(contextStore) — see [addContextFile]. Kept as a plain
    // ArrayDeque (not a synchronized wrapper) so the lock is explicit at every
    // read-modify-write site; only the add+evict sequence needs atomicity, and
    // per-read snapshots are taken under the same lock via [contextSnapshot].
    private val contextStore = ArrayDeque<JsonObject>(CONTEXT_STORE_MAX_SIZE + 1)

    // Decodes request bodies that carry fields this server does not model instead of failing them.
    private val json = Json {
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

    companion object {
        /**
         * Used when no port is passed to the constructor.
         */
        const val DEFAULT_PORT = 19280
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

        /**
         * Empty default catalog. Device integrations may supply real `localModels`, but
         * the server must not invent availability for an otherwise empty
         * installation.
         */
        val HARDCODED_LOCAL_MODELS: List<LocalModelDescriptor> = emptyList()
    }

}
