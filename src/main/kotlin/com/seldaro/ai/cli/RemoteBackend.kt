/*
 * Runs CLI commands against a desktop app that is already running, over its loopback HTTP API,
 * instead of running them in this process. execute wraps each invocation in a flow, dispatch picks
 * a handler by command id, and each handler calls callApi or the training controller, which shares
 * the same HttpClient. Every handler reports through an Emitter that numbers the envelopes and
 * allows at most one terminal result or error. Authenticated calls use a bearer that is resolved
 * once under a mutex and then cached for the backend's lifetime; training code can also store a
 * token it mints. Transport exceptions go through classify, and non-2xx replies go through
 * errorFor; both are thrown as ApiFailure, and execute turns them into an error envelope.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.agent.ProviderRefusals
import com.seldaro.ai.ai.parseSseStream
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.remote.RemoteChatClient
import com.seldaro.ai.training.remote.RemoteCredentialBootstrap
import com.seldaro.ai.training.remote.RemoteTrainingController
import com.seldaro.ai.training.runtime.BundleCorruptException
import java.io.IOException
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import com.seldaro.ai.knowledge.KnowledgeMerge
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put


/**
 * One instance owns one HttpClient and one cached bearer for every invocation it runs. Call close
 * once the last invocation has finished, because the lazily built training objects reuse the same
 * client.
 */
class RemoteBackend(
    private val ctx: CliContext,
    private val baseUrl: String,
) : CliBackend {
    /**
     * status also passes this value to requireStatusShape to check its aggregated key set.
     */
    override val kind: BackendKind = BackendKind.REMOTE

    /**
     * Only ids listed in SUPPORTED are accepted. Any other command, including those in
     * UNSUPPORTED_WITH_REASON, is reported as unsupported here.
     */
    override fun supports(id: CommandId): Boolean = id in SUPPORTED

    /**
     * This one close also ends requests made by the training controller, the chat client and the
     * credential bootstrap, because each of them was handed this same client.
     */
    override suspend fun close() {
        client.close()
    }

    companion object {
        /**
         * Loopback address and port of the app's Local API.
         */
        const val DEFAULT_BASE_URL = "http://127.0.0.1:19280"

        /**
         * Sent as client_id when the credential route is asked for a token, and passed to
         * RemoteCredentialBootstrap.
         */
        const val CLIENT_ID = "seldaro-cli"

        private const val CONNECT_TIMEOUT_MS = 2_000L

        private const val REQUEST_TIMEOUT_MS = 30_000L

        private const val PROVIDER_TEST_TIMEOUT_MS = 60_000L

        private const val CREDENTIAL_TIMEOUT_MS = 3_000L

        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is the same thirty minutes that indexBuild falls
         * back to and that indexClear allows.
         */
        private const val INDEX_TIMEOUT_MS = 30L * 60L * 1000L

        /**
         * errorFor keeps at most 400 characters of an error body that is not JSON.
         */
        private const val MAX_ERROR_EXCERPT = 400

        /**
         * firstLine cuts text at 100 characters.
         */
        private const val PROGRESS_EXCERPT = 100

        /**
         * Matches the eight-level cause walk in classify.
         */
        private const val MAX_CAUSE_DEPTH = 8

        /**
         * Each id here has a branch in dispatch. A listed id that reached dispatch without a
         * branch would get the internal error from its else branch instead of running.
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
         * None of these ids is in SUPPORTED, so supports returns false for every one of them. Each
         * is paired with the sentence a caller can show to explain the refusal.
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

    /**
     * Used by callApi to encode request bodies and by parseOrNull to read replies. Unknown keys
     * are ignored, so extra fields in newer app replies don't break decoding.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

    /**
     * expectSuccess = false stops Ktor from throwing on 4xx and 5xx replies. This lets callApi and
     * streamRun read the error body and map it through errorFor themselves.
     */
    private val client =
        HttpClient(Java) {
            expectSuccess = false
            // Request and socket timeouts are infinite for the whole client, so long-lived streams
            // such as agent events and training follows are never cut. callApi sets its own limits
            // on each request.
            install(HttpTimeout) {
                // The two-second connect limit applies to requests that set no per-request
                // timeout, such as the agent event stream. callApi replaces it with 15 seconds.
                connectTimeoutMillis = CONNECT_TIMEOUT_MS
                requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
                socketTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
            }
        }

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection runs the
     * command again with a fresh Emitter. Only ApiFailure and CliFailure become an error envelope.
     * Other exceptions, cancellation included, reach the collector.
     */
    override fun execute(invocation: CommandInvocation): Flow<CliEnvelope> =
        flow {
            // A new Emitter per collection restarts seq at 0 and clears the terminal flag.
            val out = Emitter(invocation, this, ctx)
            try {
                dispatch(invocation, out)
            } catch (e: ApiFailure) {
                out.error(e.error)
            } catch (e: CliFailure) {
                out.error(e.error)
            }
        }
          // Writes the envelopes of one invocation in sequence order; nothing may
  // follow the terminal (result or error) envelope.
  private class Emitter(
    private val invocation: CommandInvocation,
    private val collector: FlowCollector<CliEnvelope>,
    private val ctx: CliContext,
  ) {
    /**
     * The spec id's value, stamped on every envelope and used in the messages for misuse.
     */
    private val command = invocation.spec.id.value

    /**
     * Starts at 0 and is incremented once per emitted envelope, so the terminal envelope always
     * carries the highest number.
     */
    private var seq = 0

    /**
     * Set by result or error. Once it is set, any further event, result or error call fails
     * instead of emitting.
     */
    private var terminated = false
    /**
     * Read only by result. When it is null, the payload is annotated and shape-checked without a
     * limit.
     */
    var limit: ResolvedLimit? = null

    /**
     * Events may follow one another freely, but none may come after the terminal envelope.
     */
    suspend fun event(payload: JsonElement) {
      if (terminated) error("$command emitted an event after its terminal envelope")

      collector.emit(CliEnvelope(
        kind = EnvelopeKind.EVENT,
        command = command,
        backend = BackendKind.REMOTE,
        payload = payload,
        seq = seq++
      ))
    }

    /** A streamed event of [type], as `{"type": …, …payload}`. */
    suspend fun notification(type: String, payload: JsonObject) {
      // The payload map is added after the type entry, so a payload key named "type" would replace
      // the given type.
      event(JsonObject(mapOf("type" to JsonPrimitive(type)) + payload))
    }

    /** A human progress line (stderr), never an envelope. */
    fun progress(line: String) = ctx.progress(line)

    /**
     * Emits the single RESULT envelope. It goes through annotateLimit and requireListShape first.
     */
    suspend fun result(payload: JsonElement?) {
      if (terminated) error("$command emitted two terminal envelopes")

      // A null payload skips both the annotation and the shape check, and goes out as a RESULT
      // with no payload.
      val shaped = payload?.let { annotateLimit(it, limit) }
      if (shaped != null) requireListShape(BackendKind.REMOTE, invocation, shaped, limit)
      // The flag is set only after the shape check, so if that check throws, the emitter can still
      // send the error envelope that follows.
      terminated = true
      collector.emit(
        CliEnvelope(
        kind = EnvelopeKind.RESULT,
        command = command,
        backend = BackendKind.REMOTE,
        payload = shaped,
        seq = seq++
      ))
    }

    /**
     * Emits the single ERROR envelope, which carries the CliError and no payload.
     */
    suspend fun error(error: CliError) {
      if (terminated) error("$command emitted two terminal envelopes")
      terminated = true
      collector.emit(CliEnvelope(
        kind = EnvelopeKind.ERROR,
        command = command,
        backend = BackendKind.REMOTE,
        error = error,
        seq = seq++
      ))
    }
  }


    /**
     * Each branch either emits exactly one terminal envelope or throws ApiFailure or CliFailure,
     * which execute then reports. Helpers that return a JsonElement are wrapped in out.result
     * here.
     */
    private suspend fun dispatch(invocation: CommandInvocation, out: Emitter) {
        when (invocation.spec.id.value) {
            "status" -> status(out)

            // --- policy / mcp / edits ---
            "policy.show" -> out.result(callApi(HttpMethod.Get, "/v1/policy", auth = true))
            "mcp.credential" -> out.result(
                callApi(HttpMethod.Get, "/v1/mcp/credential", auth = false, query = mapOf("client_id" to CLIENT_ID)),
            )
            "edits.list" -> out.result(callApi(HttpMethod.Get, "/v1/edits", auth = true))
            "edits.show" -> editsShow(invocation, out)
            "edits.apply" -> out.result(editAction(invocation, "apply"))
            "edits.reject" -> out.result(editAction(invocation, "reject"))
            "edits.apply-all" -> out.result(callApi(HttpMethod.Post, "/v1/edits/apply-all", auth = true))

            // --- providers ---
            "provider.list" -> out.result(callApi(HttpMethod.Get, "/v1/providers", auth = true))
            "provider.test" -> {
                // The user's provider id is URL-encoded before it goes into the path, so
                // characters that have meaning in a URL stay part of the id.
                val id = requiredArg(invocation, 0, "providerId").encodeURLPathPart()
                // A provider test gets 60 seconds instead of callApi's 30-second default.
                out.result(callApi(HttpMethod.Post, "/v1/providers/$id/test", auth = true, timeoutMs = 60_000L))
            }

            // --- packs ---
            "pack.list" -> out.result(callApi(HttpMethod.Get, "/v1/packs", auth = true))
            "pack.enable" -> out.result(packAction(invocation, "enable"))
            "pack.disable" -> out.result(packAction(invocation, "disable"))

            // --- agent ---
            "agent.list" -> out.result(callApi(HttpMethod.Get, "/v1/agents", auth = true))
            "agent.run" -> agentRun(invocation, out)
            "agent.stream" -> streamRun(requiredArg(invocation, 0, "runId"), out)
            "agent.stop" -> {
                // A run is stopped with DELETE on the same route that streamRun reads its events
                // from.
                val id = requiredArg(invocation, 0, "runId").encodeURLPathPart()
                out.result(callApi(HttpMethod.Delete, "/v1/agent/stream/$id", auth = true))
            }
            "agent.runs" -> agentRuns(invocation, out)

            // --- config ---
            "config.get" -> configGet(invocation, out)
            "config.set" -> configSet(invocation, out)

            // --- index ---
            "index.build" -> indexBuild(invocation, out)
            "index.status" -> indexStatus(invocation, out)
            "index.clear" -> indexClear(invocation, out)

            // --- knowledge ---
            "knowledge.add" -> knowledgeAdd(invocation, out)
            "knowledge.list" -> knowledgeList(invocation, out)
            "knowledge.search" -> knowledgeSearch(invocation, out)

            // --- training / models ---
            "model.list" -> {
                // --cloud asks the app's public /v1/models route. Without that flag, the listing
                // comes from the training controller's records.
                if (invocation.flag("cloud")) {
                    out.result(callApi(HttpMethod.Get, "/v1/models", auth = false))
                } else {
                    // RemoteRecords adapts the training controller to the shape modelListCore
                    // reads, the same way modelInfoCore is fed below.
                    trainingCommand(invocation, out) { modelListCore(it, RemoteRecords(training)) }
                }
            }
            "model.info" -> trainingCommand(invocation, out) { modelInfoCore(it, RemoteRecords(training)) }
            "model.load" -> out.result(modelAction(invocation, "load"))
            "model.unload" -> out.result(modelAction(invocation, "unload"))
            "model.chat" -> trainingCommand(invocation, out) { io ->
                val modelId = io.arg(0, "modelId")
                // The message list and the token cap come from the invocation. The chat runs
                // through the lazily built RemoteChatClient.
                modelChatCore(io, modelId, remoteChatPieces(trainingChat, modelId, chatMessages(io), chatMaxTokens(io)))
            }
            "model.import" -> trainingCommand(invocation, out) { io ->
                val request = confirmImportLicence(io, modelImportRequest(io, false))
                // Logged before the job is submitted, so the user sees the path and the import
                // mode even if the request fails.
                io.progress("[model] importing ${request.path} on $baseUrl (${request.mode.wire})")
                // chained = true follows the import through chainedEvents rather than a single
                // events call. Following starts after sequence 0.
                followStarted(io, training.importModel(request).jobId, 0L, "model", true)
            }
            "model.convert" -> trainingCommand(invocation, out) { io ->
                followStarted(io, training.convertModel(convertRequest(io)).jobId, 0L, "model")
            }
            "model.rm" -> trainingCommand(invocation, out) { modelRmCore(it, training) }
            "model.rate" -> trainingCommand(invocation, out) { modelRateCore(it, training) }
            "model.compare" -> trainingCommand(invocation, out) { io ->
                followStarted(io, training.compare(compareRequest(io)).jobId, 0L, "compare")
            }
            "dataset.list" -> trainingCommand(invocation, out) { datasetListCore(it, training) }
            "dataset.add" -> trainingCommand(invocation, out) { datasetAddCore(it, training, streamAlways = true) }
            "dataset.compose" -> trainingCommand(invocation, out) { datasetComposeCore(it, training) }
            "train.run" -> trainingCommand(invocation, out) { trainRunRemote(it) }
            "train.start" -> trainingCommand(invocation, out) { trainStartCore(it, training) }
            "train.list" -> trainingCommand(invocation, out) { trainListCore(it, training) }
            "train.status" -> trainingCommand(invocation, out) { trainStatusCore(it, training) }
            "train.logs" -> trainingCommand(invocation, out) { trainLogsCore(it, training) }
            "train.cancel" -> trainingCommand(invocation, out) { trainCancelCore(it, training) }
            "train.resume" -> trainingCommand(invocation, out) { trainResumeCore(it, training) }
            "train.delete" -> trainingCommand(invocation, out) { trainDeleteCore(it, training) }
            "train.watch" -> trainingCommand(invocation, out) { io ->
                trainWatchCore(io, training, FollowSignal.shutdownHook())
            }
            "train.doctor" -> trainingCommand(invocation, out) { trainDoctorCore(it, training, null) }
            "train.validate" -> trainingCommand(invocation, out) { trainValidateCore(it, training) }
            "train.retry" -> trainingCommand(invocation, out) { trainRetryCore(it, training) }
            "train.schema" -> trainingCommand(invocation, out) {
                // RemoteSchema adapts the training controller for trainSchemaCore.
                trainSchemaCore(it, RemoteSchema(training))
            }
            "train.setup" -> trainingCommand(invocation, out) { io ->
                followStarted(
                    io,
                    training.setupRuntime(setupProfile(invocation), invocation.flag("build-llama-cpp")).jobId,
                    0L,
                    "setup",
                )
            }

            // Supported commands without a remote handler fail clearly.
            else -> out.error(
                CliError(
                    "internal",
                    "`${invocation.spec.invocation}` is declared supported but has no remote handler.",
                    "Re-run with --local.",
                ),
            )
        }
    }



  // --- status: aggregated from the running app ------------------------------

  private suspend fun status(out: Emitter) {
    // GET /v1/status is called without authentication.
    val appStatus = callApi(HttpMethod.Get, "/v1/status", auth = false)
    // /v1/health is the engine probe.
    // A failure here means "engine not running", not "command failed".
    val engineRunning = orNull { callApi(HttpMethod.Get, "/v1/health", auth = false) } != null

    // Authentication and workspace totals are not reported over HTTP, so
    // they are left as null.
    val result = buildJsonObject {
      // Each field the app does not report over HTTP is written as explicit JSON null, so the key
      // set stays complete for requireStatusShape.
      put("backend", "remote")
      put("toolSurface", "LOCAL_API")
      put("version", JsonNull)
      put("sdkVersion", JsonNull)
      put("endpoint", baseUrl)
      // This is always true: reaching this line means /v1/status answered, because a failure there
      // has already thrown out of status.
      put("appRunning", true)
      put("localApi", "running")
      put("mcpServer", JsonNull)
      // Derived from the optional /v1/health probe. Any ApiFailure there reads as unavailable
      // rather than failing the command.
      put("engine", if (engineRunning) "running" else "unavailable")
      put("authenticated", JsonNull)
      put("account", JsonNull)
      put("provider", JsonNull)
      put("indexedProjects", JsonNull)
      put("indexedFiles", JsonNull)
      put("indexedSymbols", JsonNull)
      put("stagedEdits", JsonNull)
      // The raw /v1/status reply is nested whole under "server".
      put("server", appStatus)
    }
    // Checks the built key set against what this backend kind must report before anything is
    // emitted.
    requireStatusShape(kind, result.keys)
    out.result(result)
  }

  // --- index: reindex via the running app ------------------------------------

  private suspend fun indexBuild(invocation: CommandInvocation, out: Emitter) {
    // This resolves against the CLI's working directory, not the app's. The app receives an
    // absolute path.
    val path = repoPath(invocation)
    // --force asks for a full reindex; without it the app does a diff pass.
    val full = invocation.flag("force")
    val timeout = invocation.intOption("timeout")
    // The whole time budget is used as the request timeout; the option is in minutes.
    val budgetMs = if (timeout != null && timeout > 0) timeout.toLong() * 60_000L else 1_800_000L
    // The user gets this line up front because the request stays silent until the whole pass ends.
    ctx.progress(
      "[remote] reindexing ${path} (${if (full) "full" else "diff"}) — the app " +
        "reports no mid-pass progress over HTTP",
    )
    val body = buildJsonObject {
      put("directory", path)
      put("full", full)
    }
    // The whole budget becomes the request and socket timeout. With --timeout 5 the call may take
    // 5 × 60,000 = 300,000 ms, while a missing, zero or negative value gives 1,800,000 ms.
    val response = callApi(
      HttpMethod.Post,
      "/v1/index/reindex",
      auth = true,
      body = body,
      timeoutMs = budgetMs,
    )
    // A reply that is not an object, or has no directories array, yields no rows. The raw reply is
    // still emitted as the result.
    val directories = (response as? JsonObject)?.get("directories")?.jsonArray.orEmpty()
    // Each per-directory row is both printed as a progress line and emitted as its own event
    // before the result.
    for (directory in directories) {
      ctx.progress("[index] ${describeIndexRow(directory)}")
      out.event(directory)
    }
    // The result is the whole reply, so the directories appear again inside it.
    out.result(response)
  }

  // --- agent run: the app's agent endpoint -----------------------------------

  private suspend fun agentRun(invocation: CommandInvocation, out: Emitter) {
    // Throws bad_usage before any request when neither prompt option gives text.
    val prompt = resolvePrompt(invocation)
    // A blank --model counts as absent. The app's run route needs a model, so the command fails
    // here rather than sending a request.
    val model = invocation.option("model")?.takeIf { it.isNotBlank() }
      ?: throw ApiFailure(
        CliError(
          "bad_usage",
          "The running app requires an explicit model for an agent run.",
          "Pass --model <id> (see `exampleco model list`), or re-run with --local.",
        ),
      )
    // Only prints a notice; the ignored options still don't stop the run.
    warnIgnoredAgentOptions(invocation)

    // directory is the absolute repo path. agentId is added only for a non-blank --agent.
    val body = buildJsonObject {
      put("prompt", prompt)
      put("model", model)
      put("directory", repoPath(invocation))
      invocation.option("agent")?.takeIf { it.isNotBlank() }?.let { put("agentId", it) }
    }
    // The submit only returns a task id. The run's output comes from the event stream read
    // afterwards.
    val submitted = callApi(
      HttpMethod.Post,
      "/v1/agent/run",
      auth = true,
      body = body,
      // Identifies the CLI as the caller of the run.
      headers = mapOf("X-Seldaro-Client" to "exampleco-cli"),
    )
    // A task_id that is absent or JSON null fails with an internal error. Any other primitive is
    // taken as text.
    val taskId = (submitted as? JsonObject)?.get("task_id")?.jsonPrimitive?.contentOrNull
      ?: throw ApiFailure(
        CliError(
          "internal",
          "The app accepted the run but returned no task_id.",
          "Check the desktop app version; `task_id` has been in the contract since 1.4.",
        ),
      )
    ctx.progress("[remote] run $taskId started")
    // The stream is read under the same emitter, so the notifications and the final result all
    // belong to this agent.run invocation.
    streamRun(taskId, out)
  }




    /**
     * Stream `/v1/agent/stream/{task_id}` and forward its events as CLI notifications.
     */
    private suspend fun streamRun(taskId: String, out: Emitter) {
        // Counts every frame before [DONE], including the types the when below ignores.
        var events = 0
        // Becomes true only on a done or completed frame. It decides whether the result says
        // completed or disconnected.
        var finished = false
        // Holds the latest error frame's message. When it is set, an error envelope is emitted
        // instead of a result.
        var failure: String? = null
        // Only the last assistant text is kept, and it becomes the result's content.
        var lastMessage: String? = null

        // prepareGet does not send anything yet. The request runs inside statement.execute, and
        // the body is read there as a stream.
        val statement = client.prepareGet(url("/v1/agent/stream/${taskId.encodeURLPathPart()}")) {
            // The event-stream Accept header is sent together with JSON, so a refusal can come
            // back as a readable JSON error.
            accept(ContentType.Text.EventStream)
            // The app answers a refusal (an unknown task id) in JSON; without this it can only say 406.
            accept(ContentType.Application.Json)
            // Unlike callApi, this route always asks for the bearer. If none resolves, the header
            // is left off.
            bearer()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        try {
        // The response is only valid inside this block, so all frames are parsed and forwarded
        // before execute returns.
        statement.execute { response ->
            if (!response.status.isSuccess()) throw ApiFailure(errorFor(response.status, response.bodyAsText()))
            // The app names each event in its data's `type` (a message by its `role`) and ends a
            // run with "completed" and a [DONE] frame; collection stops there or when the server
            // closes the stream.
            parseSseStream(response.bodyAsChannel())
                .takeWhile { it.data != SSE_DONE }
                .collect { ev ->
                    events++
                    val json = runCatching { Json.parseToJsonElement(ev.data).jsonObject }
                        .getOrDefault(JsonObject(emptyMap()))
                    // An absent or JSON-null key gives an empty string. Data that is not JSON was
                    // replaced by an empty object just above, so every key reads as empty.
                    fun str(key: String): String = json[key]?.jsonPrimitive?.contentOrNull.orEmpty()
                    // A missing type falls back to the SSE event name in the when below.
                    val type = json["type"]?.jsonPrimitive?.contentOrNull
                    // A message frame is classified by its role, and any other frame by its type.
                    // For example {"type":"message","role":"assistant","text":"hi"} becomes a
                    // "message" notification with text "hi".
                    when (if (type == "message") str("role") else type ?: ev.event) {
                        "thinking" -> out.notification("thinking", buildJsonObject { put("text", str("text")) })
                        "text", "assistant" -> {
                            // Some frames carry the text under content instead of text.
                            val text = str("text").ifEmpty { str("content") }
                            lastMessage = text
                            out.notification("message", buildJsonObject { put("text", text) })
                        }
                        "memory_recall" -> out.notification("memory", buildJsonObject { put("summary", "recalled ${str("count")}") })
                        "task_created" -> out.notification("task:created", buildJsonObject { put("id", str("id")); put("subject", str("subject")) })
                        "task_updated" -> out.notification("task:updated", buildJsonObject { put("id", str("id")); put("status", str("status")) })
                        "task_deleted" -> out.notification("task:deleted", buildJsonObject { put("id", str("id")) })
                        "error" -> failure = str("message").ifEmpty { ev.data }
                        "done", "completed" -> finished = true
                        "tool_start" -> out.notification("tool:start", buildJsonObject { put("name", str("name")) })
                        "tool_result", "tool_end", "tool" -> out.notification("tool:result", buildJsonObject {
                            // Tool frames name the tool under either name or tool. The summary
                            // falls back to that name when it is empty.
                            val name = str("name").ifEmpty { str("tool") }
                            put("name", name); put("summary", str("summary").ifEmpty { name })
                        })
                        else -> Unit
                    }
                }
        }
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so the collector's cancel is not reported as a
            // failed request.
            throw e
        } catch (e: ApiFailure) {
            // ApiFailure from a non-2xx status already carries its mapped error, so it is not
            // classified again.
            throw e
        } catch (e: Throwable) {
            // Any other read or transport failure, a timeout or refused connection included, is
            // mapped by classify.
            throw ApiFailure(classify(e))
        }

        // An error frame decides the outcome even if completed arrived after it, and the stream
        // still ends normally before the error envelope is emitted.
        failure?.let {
            // Prefer the canonical remediation for a recognised provider refusal over the generic hint.
            val generic = "Inspect the run with `seldaro agent runs`, or re-run with --local for full diagnostics."
            // When the message contains a known provider finish reason, that provider's remedy
            // replaces the generic hint.
            val provider = ProviderRefusals.finishReasonIn(it)
            out.error(CliError("agent_error", it, provider?.let { ProviderRefusals.remedyFor(it) } ?: generic))
            return
        }
        // A stream that ends, whether the server closes it or [DONE] arrives, without a completed
        // or done frame is reported as disconnected.
        out.result(buildJsonObject {
            put("task_id", taskId); put("status", if (finished) "completed" else "disconnected")
            put("event_count", events); lastMessage?.let { put("content", it) }
        })
    }




    // -------------------------------------------------------------------
    // Edits
    // -------------------------------------------------------------------

    private suspend fun editsShow(invocation: CommandInvocation, out: Emitter) {
        // The edit id is compared as given; it is not URL-encoded, because it is only matched
        // against list entries.
        val editId = requiredArg(invocation, 0, "editId")
        // Filter the staged list client-side by edit id.
        val listed = callApi(HttpMethod.Get, "/v1/edits", auth = true)
        // There is no single-edit route, so the whole staged list is fetched.
        val edits = (listed as? JsonObject)?.get("edits")?.jsonArray
        // Entries that are not objects are skipped. An id stored as a number still matches its
        // text, because stringOrNull returns any primitive's content.
        val found = edits?.firstOrNull { it is JsonObject && it.stringOrNull("id") == editId }
        if (found != null) {
            out.result(found)
        } else {
            // A missing edits array and an unknown id both end in this same bad_usage error.
            throw ApiFailure(
                CliError(
                    code = "bad_usage",
                    message = "No staged edit with id '$editId'.",
                    hint = "Run `seldaro edits list` to see what is staged.",
                ),
            )
        }
    }

    private suspend fun editAction(invocation: CommandInvocation, action: String): JsonElement {
        // The encoded id and the action word build the path, for example /v1/edits/<id>/apply.
        val editId = requiredArg(invocation, 0, "editId").encodeURLPathPart()
        return callApi(HttpMethod.Post, "/v1/edits/$editId/$action", auth = true)
    }

    // -------------------------------------------------------------------
    // Packs
    // -------------------------------------------------------------------

    private suspend fun packAction(invocation: CommandInvocation, action: String): JsonElement {
        val packId = requiredArg(invocation, 0, "packId").encodeURLPathPart()
        // Same shape as editAction: /v1/packs/<id>/enable or /v1/packs/<id>/disable.
        return callApi(HttpMethod.Post, "/v1/packs/$packId/$action", auth = true)
    }

    // -------------------------------------------------------------------
    // Config
    // -------------------------------------------------------------------

    private suspend fun configGet(invocation: CommandInvocation, out: Emitter) {
        // A missing or blank first argument sends no key parameter at all.
        val key = invocation.args.firstOrNull()?.ifBlank { null }
        out.result(
            callApi(
                HttpMethod.Get,
                "/v1/config",
                auth = true,
                query = buildMap { if (key != null) put("key", key) },
            ),
        )
    }

    private suspend fun configSet(invocation: CommandInvocation, out: Emitter) {
        // Both arguments are required and sent as strings. Any typing of the value is left to the
        // app.
        val key = requiredArg(invocation, 0, "key")
        val value = requiredArg(invocation, 1, "value")
        out.result(
            callApi(
                HttpMethod.Post,
                "/v1/config",
                auth = true,
                body = buildJsonObject {
                    put("key", key)
                    put("value", value)
                },
            ),
        )
    }

    // -------------------------------------------------------------------
    // Agent runs: each row's columns are renamed before being emitted.
    // -------------------------------------------------------------------

    private suspend fun agentRuns(invocation: CommandInvocation, out: Emitter) {
        // limitParam sends --limit, or 20 when it is absent.
        val response = callApi(
            HttpMethod.Get,
            "/v1/agent/runs",
            auth = true,
            query = mapOf("limit" to limitParam(invocation)),
        )
        // A reply that is not an object, or has no runs array, gives an empty runs list rather
        // than an error.
        val rows = (response as? JsonObject)?.get("runs")?.jsonArray?.toList().orEmpty()
        out.result(
            buildJsonObject {
                // Each row is renamed before it is emitted; see renameRunColumns.
                put("runs", JsonArray(rows.map { it.renameRunColumns() }))
            },
        )
    }





    /** `knowledge list` — curated entries, newest first. */
    private suspend fun knowledgeList(invocation: CommandInvocation, out: Emitter) {
        // Each kind is asked for up to limit rows. The newest limit rows overall must be among
        // each kind's own newest limit, so merging, sorting and cutting gives the right top list.
        // With limit 20 and three kinds, at most 60 rows are fetched and 20 kept.
        val limit = invocation.intOption("limit") ?: 20
        // One request per curated kind; the rows are merged, sorted and cut to the limit.
        val listed = KnowledgeMerge.CURATED_KINDS.flatMap { kind ->
            val response = callApi(HttpMethod.Get, "/v1/knowledge/entities", auth = true, query = mapOf("kind" to kind, "limit" to limit.toString()))
            (response as? JsonObject)?.get("results")?.jsonArray ?: emptyList()
        }.sortedByDescending { it.updatedAtOf() }.take(limit)
        // The hint goes to stderr only; an empty entries array is still emitted as the result.
        if (listed.isEmpty()) ctx.progress("[knowledge] nothing curated yet — add one with `examplecli knowledge add --title …`.")
        out.result(buildJsonObject { put("entries", JsonArray(listed)) })
    }

    /** `knowledge add <body…>` — stores a curated entry named by `--title` with the body as its summary. */
    private suspend fun knowledgeAdd(invocation: CommandInvocation, out: Emitter) {
        // All positional arguments are joined into one body and trimmed, so whitespace alone
        // counts as empty.
        val body = invocation.joinedArgs().trim()
        if (body.isEmpty()) throw ApiFailure(CliError("bad_usage", "`knowledge add` needs a body.", "Pass the text to store: examplecli knowledge add --title <text> <body…>."))
        // A rejected title is reported as an API failure carrying the same error.
        val title = try {
            // requireKnowledgeTitle may throw CliFailure. It is rethrown as ApiFailure carrying
            // the same error.
            requireKnowledgeTitle(invocation.option("title"))
        } catch (failure: CliFailure) {
            throw ApiFailure(failure.error)
        }
        // The app's reply to the POST is emitted as the result unchanged.
        out.result(
            callApi(
                HttpMethod.Post,
                "/v1/knowledge/entities",
                auth = true,
                body = buildJsonObject {
                    // The title is sent as the entity's `name`, under the kind `knowledge list` reads.
                    put("kind", CLI_ENTRY_KIND)
                    // The title travels as the entity's name and the body as its summary.
                    put("name", title)
                    put("summary", body)
                },
            ),
        )
    }

    /**
     * `knowledge search <query...>` — asks the server for matching curated entries and returns them as an
     * attributed search payload. [queryCharsetNotice] may warn about the query; [emptyResultReason] explains an
     * empty answer.
     */
    private suspend fun knowledgeSearch(invocation: CommandInvocation, out: Emitter) {
        // The query is read from the invocation before any request is made.
        val query = searchQueryOf(invocation)
        val limit = invocation.intOption("limit") ?: 20
        // Any charset notice is printed before the request is sent. It doesn't stop the search.
        queryCharsetNotice(query, "knowledge")?.let { ctx.progress(it) }
        val response = callApi(HttpMethod.Get, "/v1/knowledge/search", auth = true, query = mapOf("q" to query, "limit" to limit.toString()))
        val serverResults = (response as? JsonObject)?.get("results")?.jsonArray ?: emptyList()
        // The hint is printed only when the server returned nothing and the reason is no_match.
        // Other empty reasons pass without a line.
        if (serverResults.isEmpty() && emptyResultReason(query, limit, false) == "no_match") {
            ctx.progress("[knowledge] no entries match '$query'.")
        }
        // attributedSearchPayload receives the query, the count returned and the requested limit
        // alongside the raw results.
        out.result(
            attributedSearchPayload(
                buildJsonObject {
                    // With no mode given, the key is written as JSON null.
                    put(SEARCH_MODE_KEY, searchModeOf(invocation)?.wire)
                    put("results", JsonArray(serverResults))
                },
                query,
                serverResults.size,
                limit,
            ),
        )
    }

    /** `knowledge list` — curated entries, newest first. */
    private fun JsonElement.updatedAtOf(): Long = ((this as? JsonObject)?.get("updatedAt") as? JsonPrimitive)?.longOrNull ?: 0L

    /** Rename the run-history row keys: `providerId` → `provider`, `editCount` → `edits`. */
    private fun JsonElement.renameRunColumns(): JsonElement {
        // Elements that are not objects pass through unchanged.
        val obj = this as? JsonObject ?: return this
        // For example {"id":"r1","providerId":"p","editCount":3} becomes
        // {"id":"r1","provider":"p","edits":3}. A missing source key still produces its new key
        // with a null value.
        return JsonObject(
            obj.minus("providerId").minus("editCount") + mapOf("provider" to (obj["providerId"] ?: JsonNull), "edits" to (obj["editCount"] ?: JsonNull)),
        )
    }

    /** `knowledge add <body…>` — stores a curated entry named by `--title` with the body as its summary. */




    // -- index ---------------------------------------------------------------------------------

    private suspend fun indexStatus(inv: CommandInvocation, out: Emitter) {
        // Same absolute path as indexBuild, sent as the directory query.
        val repo = repoPath(inv)
        val res = callApi(HttpMethod.Get, "/v1/index/status", auth = true, query = mapOf("directory" to repo))
        val dirs = (res as? JsonObject)?.get("directories")?.jsonArray.orEmpty()
        // Only the first directory row is used. Any further rows in the reply are dropped.
        val hit = dirs.firstOrNull()
        // Unindexed repositories get a placeholder row instead of an empty result.
        out.result(
            hit ?: buildJsonObject {
                put("repo", repo)
                put("indexed", false)
            },
        )
    }

    private suspend fun indexClear(inv: CommandInvocation, out: Emitter) {
        val repo = repoPath(inv)
        // Printed before the request, because the clear is not undone if it succeeds.
        ctx.progress("[remote] clearing the index for $repo — `examplecli index build` rebuilds it")
        // Clearing may take up to 1,800,000 ms, or thirty minutes, before the request times out.
        val res = callApi(
            HttpMethod.Post,
            "/v1/index/clear",
            auth = true,
            body = buildJsonObject { put("directory", repo) },
            timeoutMs = 1_800_000,
        )
        out.result(res)
    }

    // -- models --------------------------------------------------------------------------------

    private suspend fun modelAction(inv: CommandInvocation, action: String): JsonElement {
        // The model id is URL-encoded into /v1/models/<id>/load or /v1/models/<id>/unload.
        val id = requiredArg(inv, 0, "modelId").encodeURLPathPart()
        // These model routes are public, so no bearer is resolved or sent.
        return callApi(HttpMethod.Post, "/v1/models/$id/$action", auth = false)
    }

    // -- training ------------------------------------------------------------------------------

    private suspend fun trainingCommand(
        invocation: CommandInvocation,
        out: Emitter,
        body: suspend (TrainingCommandIo) -> JsonElement,
    ) {
        // Job events go out as event envelopes; progress lines go to the context, apart from the
        // final result.
        val io = TrainingCommandIo(invocation, ctx, { out.event(it) })
        // The inner try turns training exceptions into CliFailure. The outer catch then rewrites
        // every CliFailure, including those, through remoteTrainingError. An ApiFailure from the
        // body passes through both unchanged.
        val payload = try {
            // Training-layer exceptions are mapped to CLI errors first.
            try {
                // The body may emit events through io before returning. Its return value becomes
                // the single result.
                body(io)
            } catch (e: TrainingException) {
                // TrainingException supplies its own CliError mapping.
                throw CliFailure(e.toCliError())
            } catch (e: ModelLoadException) {
                // A load failure keeps its code and hint. When it has no message, the code is used
                // as the message.
                throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
            } catch (e: BundleCorruptException) {
                // A corrupt bundle gets a fixed code and that code's remedy from FailureCodes.
                throw CliFailure(
                    CliError(
                        "bundle_corrupt",
                        e.message ?: "the trainer bundle in this build is corrupt",
                        FailureCodes.remedy("bundle_corrupt"),
                    )
                )
            }
        } catch (failure: CliFailure) {
            // A tunneled remote training envelope is already shaped like a
            // local one; only the transport-level envelopes need the
            // unreachable / missing-route translations.
            throw CliFailure(remoteTrainingError(failure.error, invocation))
        }
        // Emitted only after the body and every mapping succeeded.
        out.result(payload)
    }

    /**
     * Rewrites transport-level failures: an unreachable app, or one that
     * answered 404 because it has no route for this command.
     */
    private fun remoteTrainingError(error: CliError, invocation: CommandInvocation): CliError = when (error.code) {
        "remote_unreachable" ->
            unreachable(IOException(error.message)).copy(detail = error.detail)
        "http_404" -> CliError(
            "remote_unsupported",
            "The app at $baseUrl has no route for `${invocation.spec.invocation}` " +
                "(it answered 404): it predates the training runtime.",
            "Update the app, or ${otherBackendRemedy(invocation.spec).replaceFirstChar { it.lowercase() }}",
            detail = error.detail,
        )
        else -> error
    }

    /**
     * runRequest decides whether the invocation starts a new job or resumes one.
     */
    private suspend fun trainRunRemote(io: TrainingCommandIo): JsonElement =
        when (val request = runRequest(io)) {
            is RunRequest.Start ->
                followStarted(io, training.start(request.specJson, null, "cli").jobId, afterSeq = 0, tag = "train")
            is RunRequest.Resume -> {
                // Subscribe from after the highest event the server already
                // has, so the replay a resume performs doesn't re-print
                // progress the console watched before.
                val backlogTip = lastEventSeq(training, request.jobId)
                // Following starts after backlogTip. For example, if the server already holds
                // events up to seq 41, only events from 42 on are printed.
                followStarted(
                    io,
                    training.resume(request.jobId, request.overrides).jobId,
                    afterSeq = backlogTip,
                    tag = "train",
                )
            }
        }

    /**
     * Follows a started remote job to its settlement; Ctrl-C stops
     * following, not the job.
     */
    private suspend fun followStarted(
        io: TrainingCommandIo,
        jobId: String,
        afterSeq: Long,
        tag: String,
        chained: Boolean = false,
    ): JsonElement {
        // The job is already queued when this runs. The message tells the user that Ctrl-C will
        // leave it running.
        io.progress("[$tag] $jobId queued on $baseUrl; following it (Ctrl-C stops following, not the job)")
        // A chained follow uses chainedEvents over training::events instead of one events stream.
        val events =
            if (chained) chainedEvents(jobId, afterSeq, training::events)
            else training.events(jobId, afterSeq)
        // FollowSignal.shutdownHook() stops only the following when the process is interrupted.
        return followToSettlement(io, training, events, tag, FollowSignal.shutdownHook(), jobId)
    }

  // ── bearer resolution ────────────────────────────────────────────────────

  private val bearerLock = Mutex()
  /**
   * Set on the first bearer() call, before the fetch, so the lookup is never repeated, even when
   * it found nothing.
   */
  private var bearerResolved = false
  /**
   * May stay null for the backend's lifetime. Authenticated calls then go out without a token.
   */
  private var cachedBearer: String? = null

    /**
     * These are built only on first use by a training command. They share this client and the
     * bearer callbacks, so a credential minted in training code also becomes the bearer used by
     * every other route.
     */
    private val trainingCredentials: RemoteCredentialBootstrap by lazy {
        // The token callback writes the cache under the same lock bearer() uses. After that, every
        // route, not only training, sends the minted token, and no further fetch happens.
        RemoteCredentialBootstrap(baseUrl, CLIENT_ID, { bearer() }, { _, token ->
            bearerLock.withLock { cachedBearer = token; bearerResolved = true }
        }, client)
    }
    /**
     * Built on first use. It shares baseUrl, the credential bootstrap and the HTTP client.
     */
    private val training: RemoteTrainingController by lazy {
        RemoteTrainingController(baseUrl, trainingCredentials, client)
    }
    /**
     * Shares the same credentials and client as the training controller.
     */
    private val trainingChat: RemoteChatClient by lazy {
        RemoteChatClient(baseUrl, trainingCredentials, client)
    }

  /**
   * Resolves (once) the credential the remote API should be called with.
   *
   *  1. The credential from [fetchCredential].
   *  2. Otherwise the token from [fetchLegacyToken].
   *
   * Returns null when neither yields a token. Public routes bypass this entirely.
   */
  private suspend fun bearer(): String? = bearerLock.withLock {
    // Concurrent first callers wait on the mutex instead of fetching twice. Later callers get the
    // cached value, null included.
    if (bearerResolved) return@withLock cachedBearer
    // Marked resolved before fetching, so a failed lookup is not retried on later calls.
    bearerResolved = true
    // Both lookups call callApi with auth = false, so they never call back into bearer() while
    // this lock is held.
    val token = fetchCredential() ?: fetchLegacyToken()
    cachedBearer = token ?: run {
      // Only a debug line is written. The command carries on, and the app's 401 is mapped by
      // errorFor.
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
    auth: Boolean,
    query: Map<String, String> = emptyMap(),
    body: JsonObject? = null,
    headers: Map<String, String> = emptyMap(),
    timeoutMs: Long = 30_000L,
  ): JsonElement {
    // The bearer is resolved before the request is built, so the first authenticated call may
    // first make up to two credential requests.
    val token = if (auth) bearer() else null
    val response = try {
      client.request(url(path)) {
        this.method = method
        // Each query entry is added as a URL parameter that Ktor encodes.
        query.forEach { (k, v) -> parameter(k, v) }
        headers.forEach { (k, v) -> header(k, v) }
        // When no token resolved, the request is sent without Authorization, and the app answers
        // that itself.
        if (token != null) header("Authorization", "Bearer $token")
        if (body != null) {
          contentType(ContentType.Application.Json)
          // The body is serialised with the lenient json instance and sent as application/json.
          setBody(json.encodeToString(JsonObject.serializer(), body))
        }
        // These per-request limits replace the client's infinite defaults. For example,
        // provider.test gets 60,000 ms for request and socket, and every call gets a 15,000 ms
        // connect limit.
        timeout {
          requestTimeoutMillis = timeoutMs
          socketTimeoutMillis = timeoutMs
          connectTimeoutMillis = 15_000L
        }
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so coroutine cancellation is not reported as a failed request.
      throw e
    } catch (e: Throwable) {
      // Connection and timeout failures become ApiFailure through classify.
      throw ApiFailure(classify(e))
    }

    // The body is read before the status check, so errorFor can take its message from it.
    val text = response.bodyAsText()
    if (!response.status.isSuccess()) {
      throw ApiFailure(errorFor(response.status, text))
    }
    // Blank bodies map to JsonNull; text that isn't JSON is wrapped as a primitive.
    if (text.isBlank()) return JsonNull
    // For example, a reply of OK becomes the JSON string "OK" instead of a parse error.
    return parseOrNull(text) ?: JsonPrimitive(text)
  }


    // ---- Wire plumbing ----------------------------------------------------

    /** Ask the backend itself for a credential, unauthenticated. */
    private suspend fun fetchCredential(): String? {
        // Public route with a three-second limit. Any ApiFailure, unreachable app included, is
        // logged at debug level and gives null.
        val body = orNull { callApi(HttpMethod.Get, "/v1/mcp/credential", auth = false, query = mapOf("client_id" to "seldaro-cli"), timeoutMs = 3_000) }
        // A reply that is not an object, or has no token field, gives null, and fetchLegacyToken
        // is tried next.
        return (body as? JsonObject)?.let { it.stringOrNull("token") }
    }

    private suspend fun fetchLegacyToken(): String? {
        // Same three-second limit as fetchCredential, with no client_id parameter.
        val body = orNull { callApi(HttpMethod.Get, "/v1/mcp/token", auth = false, timeoutMs = 3_000) }
        return (body as? JsonObject)?.let { it.stringOrNull("token") }
    }

    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    /**
     * Turn an error response into our uniform [CliError]. Token rejection gets its specific
     * shape; other 4xx are the caller's mistake; everything else is the app's.
     */
    private fun errorFor(status: HttpStatusCode, body: String): CliError {
        // The body may not be JSON at all. Then obj is null and no detail is attached.
        val obj = parseObjectOrNull(body)
        val err = obj?.get("error")
        // The message is taken, in order, from error.message, then from a string error, then from
        // the first 400 trimmed characters of the body, and finally from the status description
        // when the body is blank.
        val message = (err as? JsonObject)?.let { it.stringOrNull("message") }
            ?: (err as? JsonPrimitive)?.contentOrNull
            ?: body.trim().take(400).ifBlank { status.description }
        return when {
            // A 401 always means the app rejected the bearer, so it gets the credential-rotation
            // hint whatever the body says.
            status == HttpStatusCode.Unauthorized -> CliError(
                code = "not_authenticated",
                message = message,
                hint = "The app rejected this client's MCP credential — rotate it in Settings → MCP bearer token.",
                detail = obj,
            )
            // A 503 is classed as internal rather than bad_usage, with a hint to retry.
            status == HttpStatusCode.ServiceUnavailable -> CliError("internal", message,
                hint = "The app is running but this subsystem is not ready. Retry, or re-run with --local.",
                detail = obj)
            // Every other 4xx is treated as a usage error. 5xx and any other status fall through
            // to internal.
            status.value in 400..499 -> CliError("bad_usage", message, detail = obj)
            else -> CliError("internal", message, detail = obj)
        }
    }

    /**
     * Walk the cause chain (at most 8 levels) to decide which [CliError] an exception
     * deserves, by type.
     */
    internal fun classify(cause: Throwable): CliError {
        // Starts at the exception itself, so a timeout thrown directly is matched without reading
        // any cause.
        var c: Throwable? = cause
        var depth = 0
        // depth++ < 8 admits depths 0 through 7, so at most eight throwables in the chain are
        // inspected.
        while (c != null && depth++ < 8) {
            when (c) {
                is HttpRequestTimeoutException -> return CliError(
                    "internal", "The app did not answer in time: ${c.message}",
                    hint = "Raise --timeout, or re-run with --local.",
                )
                // A failed connection means the app is unreachable.
                is ConnectException -> return unreachable(c)
            }
            // A chain that cycles still stops after eight steps because of the depth bound.
            c = c.cause
        }
        // When no known type is found, the outermost exception's message is used, then its class
        // name, then a fixed text.
        return CliError("internal", cause.message ?: cause::class.simpleName ?: "unknown failure")
    }

    /**
     * Shared by classify and remoteTrainingError, so both report an unreachable app with the same
     * code and hint.
     */
    private fun unreachable(cause: Throwable) = CliError(
        code = "app_unreachable",
        message = "Quillstone Desk is not reachable at $baseUrl (${cause.message ?: cause::class.simpleName}).",
        hint = "Start the desktop app, or re-run with --local to execute in-process.",
    )

    /**
     * Only ApiFailure is swallowed. Because callApi wraps transport errors in ApiFailure, an
     * unreachable app also gives null here, while cancellation and other exceptions propagate.
     */
    private suspend fun <T> orNull(block: suspend () -> T): T? = try {
        block()
    } catch (failure: ApiFailure) {
        ctx.debug("optional call failed: ${failure.error.code} ${failure.error.message}")
        null
    }

    // ---- Envelope helpers ---------------------------------------------------

    private fun parseOrNull(text: String): JsonElement? = try {
        // Any parse exception gives null, which callApi then turns into a string primitive.
        json.parseToJsonElement(text)
    } catch (_: Exception) {
        null
    }

    /**
     * Valid JSON that is not an object, such as an array or a number, also gives null.
     */
    internal fun parseObjectOrNull(text: String): JsonObject? = parseOrNull(text) as? JsonObject

    // ---- Argument helpers ----------------------------------------------------

    private fun requiredArg(invocation: CommandInvocation, index: Int, name: String): String =
        invocation.args.getOrNull(index)?.takeIf { it.isNotBlank() }
            ?: throw ApiFailure(CliError("bad_usage", "`${invocation.spec.invocation}` needs a <$name>."))

    /**
     * optionOrDefault may supply a configured value. Only when it gives null is "." used.
     */
    private fun repoPath(invocation: CommandInvocation): String {
        // The remote default is this process's working directory.
        val given = invocation.optionOrDefault("repo") ?: "."
        // For example "." run from /home/u/repo becomes /home/u/repo. The path names this
        // machine's directory, and the app receives it as given.
        return File(given).absoluteFile.normalize().path
    }

    private fun resolvePrompt(invocation: CommandInvocation): String {
        // A non-blank --prompt wins over --prompt-file. A blank --prompt falls through to the
        // file.
        invocation.option("prompt")?.let { if (it.isNotBlank()) return it }
        invocation.option("prompt-file")?.let { path ->
            val file = File(path)
            // A missing path or a directory fails as bad usage before any request is sent.
            if (!file.isFile) throw ApiFailure(CliError("bad_usage", "Prompt file not found: $path"))
            // A file holding only whitespace counts as empty.
            return file.readText().ifBlank { throw ApiFailure(CliError("bad_usage", "Prompt file is empty: $path")) }
        }
        // Reached only when neither option gives text.
        throw ApiFailure(CliError("bad_usage", "`agent run` needs a prompt.", hint = "Pass --prompt <text> or --prompt-file <path>."))
    }

    /**
     * Report the given agent options that the remote /v1/agent/run does not honour.
     */
    private fun warnIgnoredAgentOptions(invocation: CommandInvocation) {
        // An option counts as given whenever it has any value, blank included.
        val ignored = REMOTE_IGNORED_AGENT_OPTIONS.filter { invocation.option(it) != null }
        if (ignored.isEmpty()) return
        // For example, passing --provider and --no-index prints "ignoring --provider, --no-index".
        ctx.progress("[remote] ignoring ${ignored.joinToString(", ") { "--$it" }} — the app's " +
            "/v1/agent/run takes none of them; re-run with --local to have them honoured.")
    }

    private fun describeIndexRow(row: JsonElement): String {
        // A row that is not an object is printed as its JSON text.
        val obj = row as? JsonObject ?: return row.toString()
        val name = obj.stringOrNull("name") ?: "?"
        val mode = obj.stringOrNull("mode") ?: "?"
        // The file count is preferred, then an error, then the reindexed flag. For example
        // {"name":"app","mode":"diff","files_reindexed":3} prints "app (diff) 3 file(s)".
        val count = obj["files_reindexed"]?.jsonPrimitive?.contentOrNull?.let { "$it file(s)" }
        val detail = count
            ?: obj["error"]?.jsonPrimitive?.contentOrNull
            ?: obj["reindexed"]?.jsonPrimitive?.contentOrNull?.let { "reindexed=$it" }
            ?: ""
        // trim removes the trailing space left when detail is empty.
        return "$name ($mode) $detail".trim()
    }

    internal fun firstLine(text: String): String {
        // Leading blank lines are skipped. Text that is empty or all blank gives an empty string.
        val line = (text.lineSequence().firstOrNull { it.isNotBlank() } ?: "").trim()
        // A 130-character line comes back as its first 100 characters followed by an ellipsis.
        return if (line.length <= 100) line else line.take(100) + "…"
    }

    /**
     * Returns the content of any primitive except JSON null, so {"id":7} gives "7". Objects,
     * arrays and absent keys give null.
     */
    internal fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.contentOrNull != null }?.contentOrNull


}
/**
 * Applies only when --limit is absent. An explicit 0 or negative value is sent as given.
 */
private const val DEFAULT_LIST_LIMIT = 20

/** The `--limit` option as a request parameter, falling back to [DEFAULT_LIST_LIMIT] when absent. */
internal fun limitParam(invocation: CommandInvocation): String =
    (invocation.intOption("limit") ?: DEFAULT_LIST_LIMIT).toString()
