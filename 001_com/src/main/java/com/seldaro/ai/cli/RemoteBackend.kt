package com.seldaro.ai.cli

import com.seldaro.ai.training.remote.RemoteChatClient
import com.seldaro.ai.training.remote.RemoteCredentialBootstrap
import com.seldaro.ai.training.remote.RemoteTrainingController
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.bearerAuth
import io.ktor.http.HttpMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RemoteBackend(
    private val ctx: CliContext,
    private val baseUrl: String,
) : CliBackend {
    /**
     * Every backend reports which kind it is, and this one is always REMOTE.
     */
    override val kind: BackendKind = BackendKind.REMOTE

    override fun supports(id: CommandId): Boolean = id in SUPPORTED

    /**
     * This closes the one client that the lazily built training helpers also hold, so none of them
     * can issue requests afterwards.
     */
    override suspend fun close() {
        client.close()
    }

    companion object {
        /**
         * Loopback only. The app's Local API is reached on this machine unless a different base
         * URL is given.
         */
        const val DEFAULT_BASE_URL = "http://127.0.0.1:19280"

        const val CLIENT_ID = "seldaro-cli"

        /**
         * This only bounds connection setup to the loopback app, so an app that is not running is
         * reported within two seconds.
         */
        private const val CONNECT_TIMEOUT_MS = 2_000L

        private const val REQUEST_TIMEOUT_MS = 30_000L

        private const val PROVIDER_TEST_TIMEOUT_MS = 60_000L

        private const val CREDENTIAL_TIMEOUT_MS = 3_000L

        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
         */
        private const val INDEX_TIMEOUT_MS = 30L * 60L * 1000L

        private const val MAX_ERROR_EXCERPT = 400

        private const val PROGRESS_EXCERPT = 100

        private const val MAX_CAUSE_DEPTH = 8

        /**
         * Being in this set only gets a command past the supports check. Which route it uses is
         * decided by the when in execute.
         */
        val SUPPORTED: Set<CommandId> =
            setOf(
                CommandId("status"),
                CommandId("index.build"),
                CommandId("agent.list"),
                CommandId("agent.run"),
                CommandId("agent.runs"),
                CommandId("agent.stream"),
                CommandId("agent.stop"),
                CommandId("edits.list"),
                CommandId("edits.show"),
                CommandId("edits.apply"),
                CommandId("edits.reject"),
                CommandId("edits.apply-all"),
                CommandId("model.list"),
                CommandId("model.load"),
                CommandId("model.unload"),
                CommandId("knowledge.search"),
                CommandId("knowledge.list"),
                CommandId("knowledge.add"),
                CommandId("index.status"),
                CommandId("index.clear"),
                CommandId("provider.list"),
                CommandId("provider.test"),
                CommandId("policy.show"),
                CommandId("pack.list"),
                CommandId("pack.enable"),
                CommandId("pack.disable"),
                CommandId("config.get"),
                CommandId("config.set"),
                CommandId("mcp.credential"),
                CommandId("model.import"),
                CommandId("model.convert"),
                CommandId("model.info"),
                CommandId("model.rm"),
                CommandId("model.chat"),
                CommandId("model.compare"),
                CommandId("model.rate"),
                CommandId("train.setup"),
                CommandId("train.doctor"),
                CommandId("train.schema"),
                CommandId("train.validate"),
                CommandId("train.start"),
                CommandId("train.run"),
                CommandId("train.watch"),
                CommandId("train.list"),
                CommandId("train.status"),
                CommandId("train.logs"),
                CommandId("train.cancel"),
                CommandId("train.resume"),
                CommandId("train.retry"),
                CommandId("train.delete"),
                CommandId("dataset.add"),
                CommandId("dataset.list"),
                CommandId("dataset.compose"),
            )

        /**
         * None of these ids is in SUPPORTED. The map only supplies the explanation for a refusal.
         */
        val UNSUPPORTED_WITH_REASON: Map<CommandId, String> =
            mapOf(
                CommandId("auth.login") to
                    "Sign-in is interactive and stores credentials locally; the app exposes no /v1/auth route.",
                CommandId("auth.logout") to
                    "Clearing stored credentials is a local-keychain operation with no /v1/auth route.",
                CommandId("auth.whoami") to
                    "Account identity is a local credential fact, and putting the signed-in user's email behind a loopback bearer any local process can read would leak it for no offsetting need.",
                CommandId("search") to
                    "There is no /v1/search route; /v1/knowledge/search queries kg_entities, not the code index, and the app holds no SemanticSearch to answer --mode semantic honestly.",
                CommandId("context") to
                    "POST /v1/context stores editor context in a ring buffer; it neither builds nor returns a Context Pack.",
                CommandId("mcp.serve") to
                    "Serving MCP is a long-lived process this CLI hosts itself; there is nothing on the app to proxy to.",
                CommandId("serve") to
                    "serve starts the local runtime in this process; it is embedded-only — the app you are attached to is already serving.",
                CommandId("mcp.tools") to
                    "The tool catalogue lives on the MCP server (19281) and the Local API exposes no catalogue route.",
                CommandId("mcp.config") to
                    "Client configuration is rendered from local paths and the credential; no route returns it.",
                // Deliberately stubbed: a multi-gigabyte pull is the one command whose
                // value IS the progress stream, and this backend has no channel for it.
                CommandId("model.pull") to
                    "A multi-gigabyte download is the one command whose value IS the progress stream, and the Local API has no progress channel — the app can pull, but a route that answered once after twenty silent minutes would be worse than this refusal.",
                CommandId("provider.set") to
                    "Selecting the active provider steers every in-app conversation, not just this caller's; a CLI should not silently repoint the window the user is looking at.",
                CommandId("policy.set") to
                    "Org policy is written by the gateway that issues it; admitting a loopback writer would be a governance hole, which is why GET /v1/policy has no matching POST.",
                CommandId("config.path") to
                    "Config and data locations are this process's own paths — asking the app would answer for the app.",
                CommandId("auth.hf-token") to
                    "Secrets never travel over the API; put HUGGINGFACE_TOKEN in the target's env file (docs/HEADLESS_REMOTE.md).",
                CommandId("service.install") to
                    "It installs a service on this machine; run it on the target over ssh.",
            )

        /** `agent.run` options that only mean something locally. */
        private val REMOTE_IGNORED_AGENT_OPTIONS =
            listOf(
                "provider",
                "output-dir",
                "auto-approve",
                "max-tool-calls",
                "max-repair-attempts",
                "no-index",
            )

        /** Route the MCP credential is read from. */
        private const val MCP_CREDENTIAL_PATH = "/v1/mcp/credential"

        /** Error code for an HTTP 404. */
        private const val HTTP_NOT_FOUND_CODE = "http_404"

        /** Prefix of the route a live event stream is read from. */
        private const val STREAM_PATH_PREFIX = "/v1/agent/stream/"

        /** Header that identifies this caller to the app. */
        private const val CLIENT_HEADER = "X-Seldaro-Client"

        /** Sentinel that ends an SSE stream. */
        private const val SSE_DONE = "[DONE]"
    }

    private val json =
        Json {
            // The app may return fields this client does not model, and parsing should not fail
            // because of them.
            ignoreUnknownKeys = true
            // Relaxed JSON syntax is accepted as well.
            isLenient = true
        }

    private val client =
        HttpClient(Java) {
            // Non-2xx responses do not throw, so every caller has to check the status itself and
            // turn failures into envelopes.
            expectSuccess = false
            install(HttpTimeout) {
                connectTimeoutMillis = CONNECT_TIMEOUT_MS
                // The client sets no overall or idle limit, so a long-lived event stream or index
                // build is never cut off here; any bound has to be set on the individual call.
                requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
                socketTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
            }
            // Attaches the cached Authorization bearer (see [bearer]) to every request.
            install(createClientPlugin("SeldaroBearerAuth") { onRequest { request, _ -> bearer()?.let { request.bearerAuth(it) } } })
        }

    /**
     * The lock guards bearerResolved and cachedBearer together, because the auth plugin calls
     * bearer() on every request and requests can run concurrently.
     */
    private val bearerLock = Mutex()
    private var bearerResolved = false
    private var cachedBearer: String? = null

    /**
     * These are built only on first use by a training command. They share this client and the
     * bearer callbacks, so a refresh triggered in training code also updates the bearer used by
     * every other route.
     */
    private val trainingCredentials: RemoteCredentialBootstrap by lazy {
        RemoteCredentialBootstrap(baseUrl, CLIENT_ID, { bearer() }, { refreshBearer() }, client)
    }
    private val training: RemoteTrainingController by lazy {
        RemoteTrainingController(baseUrl, trainingCredentials, client)
    }
    private val trainingChat: RemoteChatClient by lazy {
        RemoteChatClient(baseUrl, trainingCredentials, client)
    }

    /**
     * Resolve (once) and cache the Authorization bearer attached to every request. The
     * result is cached only after a successful resolve, so an unresolved read is retried
     * on the next call.
     */
    private suspend fun bearer(): String? =
        bearerLock.withLock {
            // Once a resolve has succeeded, its result is returned as is, even when that result is
            // null.
            if (bearerResolved) return@withLock cachedBearer
            val (bearer, resolved) = Bearer.resolve(ctx.options["bearer"], ctx.env(Bearer.ENV))
            // An unresolved read is handed back but not cached, so the next request tries again
            // instead of keeping a transient miss.
            if (resolved) {
                bearerResolved = true
                cachedBearer = bearer
            }
            bearer
        }

    /**
     * Clear the cached bearer so it is resolved afresh; when a bearer was declared
     * (`--bearer` / `SELDARO_BEARER`), the cache is re-seeded from the default bearer file.
     */
    private suspend fun refreshBearer(): String? =
        bearerLock.withLock {
            // Both fields are reset under the lock, so a concurrent bearer() call sees either the
            // old pair or the new pair, never one of each.
            bearerResolved = false
            cachedBearer = null
            // If a bearer was declared through the option or the environment, the cache is
            // re-seeded from the default bearer file rather than from the declared value. If
            // neither was declared, it stays unresolved and the next bearer() call resolves from
            // scratch.
            if (!ctx.options["bearer"].isNullOrBlank() || !ctx.env(Bearer.ENV).isNullOrBlank()) {
                bearerResolved = true
                cachedBearer = Bearer.fromDefaultFile()
            }
            cachedBearer
        }

    override fun execute(invocation: CommandInvocation): Flow<CliEnvelope> =
        flow {
            val id = invocation.id
            // The supports check runs before dispatch, so an unsupported id gets exactly one
            // message and never reaches the when.
            if (!supports(id)) {
                emit(stmsg(invocation, unsupported(id)))
                return@flow
            }
            when (id) {
                CommandId("status") ->
                    reading(invocation, "/v1/runtime/status") { obj ->
                        val health = obj["health"]?.jsonObject
                        // Missing status strings show as "—" and missing numeric or health fields
                        // as null, so an older app's response still renders.
                        CliData.Status(
                            graphStatus = obj.str("graphStatus", "—"),
                            mlxBridgeStatus = obj.str("mlxBridgeStatus", "—"),
                            trainingStatus = obj.str("trainingStatus", "—"),
                            lastAgentRunId = obj["lastAgentRunId"]?.jsonPrimitive?.content,
                            graphProgress = obj["graphProgress"]?.jsonPrimitive?.doubleOrNull,
                            agentEventBufferDepth = obj["agentEventBufferDepth"]?.jsonPrimitive?.intOrNull,
                            cliServerHealth = obj["cliServerHealth"]?.jsonObject?.str("status"),
                            accelerator = health?.str("accelerator"),
                            p95IpcLatencyMs = health?.str("p95IpcLatencyMs"),
                            acceleratorFallback = health?.bool("acceleratorFallback"),
                        )
                    }

                CommandId("index.build") -> emit(triggerIndex(invocation))

                CommandId("provider.list") -> providerListLive(invocation)
                // provider.test is answered locally with a stub carrying PROVIDER_CONFIG, even
                // though it is listed as supported.
                CommandId("provider.test") -> stub(invocation, id, PROVIDER_CONFIG)

                CommandId("policy.show") -> policyLive(invocation)

                CommandId("pack.list") -> packListLive(invocation)

                CommandId("mcp.credential") -> mcpCredential(invocation)

                // agent.list and agent.runs are aliases that read the same route.
                CommandId("agent.list") ->
                    request(invocation, HttpMethod.Get, "/v1/agent/runs")
                CommandId("agent.runs") ->
                    request(invocation, HttpMethod.Get, "/v1/agent/runs")

                CommandId("agent.run") -> startRun(invocation)
                CommandId("agent.stream") -> stream(invocation)
                CommandId("agent.stop") -> stop(invocation)

                CommandId("edits.list") -> listEdits(invocation)
                CommandId("edits.show") -> showEdit(invocation)
                CommandId("edits.apply") -> judgeEdit(invocation, "/v1/edits/apply", "apply")
                CommandId("edits.reject") -> judgeEdit(invocation, "/v1/edits/reject", "reject")
                CommandId("edits.apply-all") -> applyAll(invocation)

                CommandId("model.list") -> modelList(invocation)
                CommandId("model.load") -> modelLoad(invocation)
                CommandId("model.unload") -> modelUnload(invocation)

                CommandId("knowledge.search") -> knowledgeSearch(invocation)
                CommandId("knowledge.list") -> knowledgeList(invocation)
                CommandId("knowledge.add") -> knowledgeAdd(invocation)

                CommandId("index.status") -> indexStatus(invocation)
                CommandId("index.clear") -> indexClear(invocation)

                // train.setup needs no request to the app, so its result is wrapped directly.
                CommandId("train.setup") -> envelope(invocation, trainSetup())

                CommandId("train.doctor") -> emit(trainDoctor(invocation))
                CommandId("train.schema") ->
                    request(invocation, HttpMethod.Get, "/v1/training/dataset-schema", CliData.Json::class)
                CommandId("train.validate") -> emit(trainValidate(invocation))
                CommandId("train.start") -> emit(trainStart(invocation))
                CommandId("train.run") -> runTrainEndToEnd(invocation)
                CommandId("train.watch") -> emit(trainWatch(invocation))
                CommandId("train.list") -> emit(trainList(invocation))
                CommandId("train.status") -> emit(trainStatus(invocation))
                CommandId("train.logs") -> emit(trainLogs(invocation))
                CommandId("train.cancel") -> emit(trainCancel(invocation))
                CommandId("train.resume") -> emit(trainResume(invocation))
                CommandId("train.retry") -> emit(trainRetry(invocation))
                CommandId("train.delete") -> emit(trainDelete(invocation))

                CommandId("dataset.add") -> emit(datasetAdd(invocation))
                CommandId("dataset.list") -> emit(datasetList(invocation))
                CommandId("dataset.compose") -> emit(datasetCompose(invocation))

                // Chat goes through RemoteChatClient, which shares the training credential
                // bootstrap.
                CommandId("model.chat") -> modelChat(invocation)

                else ->
                    // Fail loudly rather than execute something this backend never decided about.
                    emit(
                        stmsg(
                            invocation,
                            stub(
                                id,
                                "This command is not wired to a remote route.",
                                CliExitCode.UNSUPPORTED,
                                hint = "Update the backend adapter.",
                            ),
                        ),
                    )
            }
        }
}
