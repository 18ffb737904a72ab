package com.seldaro.ai.training.inference

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.runtime.LlamaPaths
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.LlamaToolchainStatus
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.FileTailer
import com.seldaro.ai.training.process.ManagedProcess
import com.seldaro.ai.training.process.ManagedProcessHost
import com.seldaro.ai.training.process.ManagedProcessSpec
import com.seldaro.ai.training.process.PidRecord
import com.seldaro.ai.training.process.PidRegistry
import com.seldaro.ai.training.process.ProcessTree
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * File-private, so no other file can reference this TAG.
 */
private const val TAG = "LlamaServerSidecar"

/**
 * Owns the lifetime of the llama-server process.
 *
 * One sidecar serves one model at a time: serving a different model stops the running server and
 * starts a fresh one. There is never more than one llama-server per sidecar instance.
 *
 * ### What a "session" is
 *
 * `ensureRunning` returns a [SidecarSession] that carries everything one request needs: the base URL,
 * the API key, and the pid it was started against.
 *
 * ### Loading
 *
 * - the process is spawned by [ManagedProcessHost] with its output on a log file;
 * - `GET /health` is polled until the server answers;
 * - a cancelled load stops its half-started process before the cancellation propagates.
 */
class LlamaServerSidecar(
    private val toolchain: LlamaToolchain,
    private val workDir: File,
    private val health: ServerHealthRegistry? = null,
    private val pidDir: File? = File(workDir, "pids"),
    private val config: SidecarConfig = SidecarConfig(),
    private val os: DesktopOs = DesktopOs.current(),
    private val parentEnv: Map<String, String> = System.getenv(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : Closeable {

    /**
     * Loopback HTTP client.
     *
     * The socket timeout is an IDLE timeout — it fires when no byte arrives for this long — so it
     * bounds a stall, not a length; see [SidecarConfig.requestSocketTimeoutMillis].
     */
    val http: HttpClient = HttpClient(Java) {
        // Non-2xx answers come back as statuses instead of exceptions; the health poll relies on
        // reading them.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
            socketTimeoutMillis = config.requestSocketTimeoutMillis
        }
    }

    // Outlives any caller.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Model transitions are serialised here.
    private val lifecycle = Mutex()

    // Guards [session]. Never held across a suspension point.
    private val stateLock = Any()

    private val random = SecureRandom()

    /** Stable for this app run, so peer sidecars' pid files are distinguishable from ours. */
    private val instance = "llama-server-${ProcessHandle.current().pid()}-${INSTANCES.incrementAndGet()}"

    private val pids = pidDir?.let { PidRegistry(it) }

    // Keyed by failureKey, so a changed model or runtime file starts with no recorded failure.
    private val failures = ConcurrentHashMap<String, FailureRecord>()

    @Volatile
    private var session: SidecarSession? = null

    /** The instance wanted by the most recent [ensureLoaded]; what [ensureRunning] restarts after a crash. */
    @Volatile
    private var desired: SidecarModel? = null

    /** Whether orphaned siblings from earlier app runs have already been reaped this process lifetime. */
    @Volatile
    private var reaped = false

    @Volatile
    private var shutdownHook: Thread? = null

    private val _state = MutableStateFlow<SidecarState>(SidecarState.Idle)
    val state: StateFlow<SidecarState> = _state.asStateFlow()

    private val _loadedModelId = MutableStateFlow<String?>(null)
    val loadedModelId: StateFlow<String?> = _loadedModelId.asStateFlow()

    private val _isLoaded = MutableStateFlow(false)

    /** Whether a model is loaded and serving. */
    val isLoaded: StateFlow<Boolean> = _isLoaded.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _offloadedLayers = MutableStateFlow<Pair<Int, Int>?>(null)
    val offloadedLayers: StateFlow<Pair<Int, Int>?> = _offloadedLayers.asStateFlow()

    /** The serving session, or null once it is gone. Reading this never starts a server. */
    fun currentSession(): SidecarSession? = session?.takeIf { it.isAlive() && !it.stopping }

    /**
     * Loads [model] and returns once llama-server answers `/health`.
     *
     * Idempotent for an already-served model: the same live session comes back and nothing restarts.
     * Anything else stops the previous process first — ONE model at a time.
     *
     * Throws the exception made by [ClassifiedLoadError.toException] when the runtime is not
     * installed, when a recorded failure is still backing off, or when the start fails.
     */
    suspend fun ensureLoaded(model: SidecarModel): SidecarSession = lifecycle.withLock {
        val serving = session
        // Reused only when it serves the same model, is alive, and is not being stopped. Any other
        // case goes through a full restart.
        if (serving != null && serving.model.sameServing(model) && serving.isAlive() && !serving.stopping) {
            desired = model
            trimLogIfLarge(serving)
            return@withLock serving
        }

        val paths = toolchain.paths() ?: throw runtimeMissing().toException()

        val key = withContext(Dispatchers.IO) { failureKey(model, paths) }
        // The backoff check comes before desired and stopLocked. A refused load leaves the serving
        // model and its process untouched.
        failures[key]?.let { waitOutBackoff(it) }

        // Set before the stop, so a later ensureRunning restarts this model and not the one being
        // replaced.
        desired = model
        // The old process is gone before the new one spawns, which keeps one llama-server per
        // sidecar.
        stopLocked()
        return@withLock withContext(Dispatchers.IO) { start(model, paths, key) }
    }

    /**
     * The session the next request should use, starting the last-loaded model again if it stopped.
     *
     * Suspends the caller until the server answers health — callers that must not wait probe
     * [currentSession] first.
     */
    suspend fun ensureRunning(): SidecarSession {
        currentSession()?.let { alive ->
            trimLogIfLarge(alive)
            return alive
        }
        // Without a prior ensureLoaded, or after unload or close, there is nothing to restart.
        val wanted = desired ?: error("The llama-server sidecar has no model loaded.")
        return ensureLoaded(wanted)
    }

    /**
     * Stops whatever is serving. The stop is shielded from the caller's cancellation: an interrupted
     * unload must not leave llama-server running with no owner.
     */
    suspend fun unload() = lifecycle.withLock {
        // Cleared first, so a later ensureRunning fails instead of restarting the unloaded model.
        desired = null
        stopLocked()
        setState(SidecarState.Idle)
        health?.updateLlamaSidecar(ServerState.Unavailable)
        _lastError.value = null
    }

    /** Forgets recorded load failures, so the next load is tried at once. */
    fun clearFailures() {
        failures.clear()
    }

    /**
     * Classifies a request that produced no reply, telling a crash from an unload.
     *
     * A process that is still running is given up to [SidecarConfig.crashSettleMillis] to exit.
     * Null means it is still serving and the caller's own failure stands.
     */
    suspend fun failureOf(session: SidecarSession): ClassifiedLoadError? {
        // Checked before and after the wait, because a stop can begin while the exit is being
        // awaited.
        if (session.stopping) return unloadedError(session)
        if (session.isAlive()) withTimeoutOrNull(config.crashSettleMillis) { session.process.onExit().await() }
        if (session.stopping) return unloadedError(session)
        // Still alive after the settle time, so the request failed for its own reason.
        if (session.isAlive()) return null
        return crashError(session, session.process.exitCodeOrNull())
    }

    private fun unloadedError(stopped: SidecarSession): ClassifiedLoadError = ClassifiedLoadError(
        code = "inference_request_failed",
        message = "'${stopped.model.modelId}' was unloaded while this reply was being generated " +
            "(another model was loaded, it was unloaded, or its memory was freed for training).",
        hint = "Send the request again; the model is loaded again when it is asked for.",
    )

    /** Stops the server synchronously on the caller's thread and releases the client and scope. */
    override fun close() {
        // Cleared first so that nothing restarts the server while it is being closed.
        desired = null
        session?.let { stopBlocking(it) }
        session = null
        val hook = shutdownHook
        if (hook != null) {
            runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        }
        shutdownHook = null
        // The scope is cancelled after the stop, so pending onExit work is dropped instead of
        // reporting a crash.
        scope.cancel()
        http.close()
    }

    // --- Startup -----------------------------------------------------------

    private suspend fun start(model: SidecarModel, paths: LlamaPaths, key: String): SidecarSession {
        setState(SidecarState.Starting(model.modelId))
        health?.updateLlamaSidecar(ServerState.Starting)
        _isLoaded.value = false
        _loadedModelId.value = null
        _offloadedLayers.value = null

        reapOrphansOnce()

        var attempt = 0
        while (true) {
            attempt++
            when (val outcome = spawnAndWait(model, paths, key)) {
                is StartOutcome.Started -> return outcome.session
                is StartOutcome.PortTaken -> {
                    // fail returns Nothing, so the third taken port ends the loop. Port races are
                    // recorded as non-deterministic.
                    if (attempt >= MAX_PORT_ATTEMPTS) fail(model, key, outcome.error, deterministic = false)
                    Logger.w(TAG, "Port ${outcome.port} was taken before llama-server bound it; retrying on another")
                }
                is StartOutcome.Failed -> fail(model, key, outcome.error, outcome.deterministic)
            }
        }
    }

    private suspend fun spawnAndWait(model: SidecarModel, paths: LlamaPaths, key: String): StartOutcome {
        workDir.mkdirs()
        // Keeps exactly one previous run's log beside the current one.
        val logFile = rotateLog()
        val port = freeLoopbackPort()
        val apiKey = LlamaServerCommand.newApiKey(random)
        // Resolved once, so the value on the command line matches the one reported on the session.
        val gpuLayers = resolveGpuLayers(model.gpuLayers)

        val launch = LlamaServerLaunch(
            modelPath = model.modelPath,
            port = port,
            contextTokens = model.contextTokens,
            gpuLayers = gpuLayers,
            adapters = model.adapters.map { it.path },
            chatTemplateFile = model.chatTemplate?.let(::writeTemplate),
            useMmap = model.useMmap,
            alias = model.modelId,
        )
        val argv = LlamaServerCommand.argv(paths.server, launch)

        // A spawn that throws IOException is treated as a missing runtime and is not retried until
        // failures are cleared.
        val process = try {
            ManagedProcessHost.start(
                ManagedProcessSpec(
                    argv = argv,
                    env = childEnv(paths, apiKey),
                    workingDir = workDir,
                    outputLog = logFile,
                )
            )
        } catch (e: IOException) {
            return StartOutcome.Failed(
                ClassifiedLoadError(
                    code = "inference_runtime_missing",
                    message = "llama-server could not be started (${paths.server}): ${e.message}",
                    hint = FailureCodes.remedy("inference_runtime_missing"),
                    evidence = e.message,
                ),
                deterministic = true,
            )
        }
        ensureShutdownHook()
        recordPid(process)
        Logger.i(TAG, "Started llama-server pid ${process.pid} for '${model.modelId}' on 127.0.0.1:$port (-ngl $gpuLayers)")

        val baseUrl = "http://127.0.0.1:$port"
        val tailer = FileTailer(logFile)
        val lines = BoundedLines(MAX_KEPT_LINES)

        try {
            val deadline = clock() + config.loadTimeoutMillis
            while (true) {
                lines.addAll(tailer.poll().map { it.text })

                // Liveness is checked before health, so a crashed process is reported with its
                // exit status rather than polled until the deadline.
                if (!process.isAlive) {
                    val exit = withContext(Dispatchers.IO) {
                        process.onExit().get(EXIT_READ_MILLIS, TimeUnit.MILLISECONDS)
                    }
                    // The death line can land after the last poll of a fast crash.
                    lines.addAll(tailer.poll().map { it.text })
                    forgetPid()
                    return failedStart(lines.snapshot(), exit.exitValue(), port)
                }

                // Any status other than 200, or no answer at all, keeps polling.
                if (healthStatus(baseUrl) == HTTP_OK) break

                // Checked after the health probe, so a server that becomes ready right at the
                // deadline still counts.
                if (clock() > deadline) {
                    stopProcess(process)
                    forgetPid()
                    val hint = lines.snapshot().lastOrNull { it.isNotBlank() }
                    val seconds = config.loadTimeoutMillis / 1_000
                    val message = "llama-server did not become ready within $seconds s loading '${model.modelId}'" +
                        (hint?.let { " (last output: $it)" } ?: ".")
                    return StartOutcome.Failed(
                        ClassifiedLoadError(
                            code = "sidecar_start_timeout",
                            message = message,
                            hint = "A very large model on slow storage can take longer; see $logFile.",
                            evidence = hint,
                        ),
                        deterministic = false,
                    )
                }
                delay(config.healthPollMillis)
            }
        } catch (e: CancellationException) {
            // Stop the half-started process, then let the cancellation propagate.
            withContext(NonCancellable) {
                stopProcess(process)
                forgetPid()
                setState(SidecarState.Idle)
                health?.updateLlamaSidecar(ServerState.Unavailable)
            }
            throw e
        }
        // A last poll picks up offload lines printed between the previous poll and the healthy
        // answer.
        lines.addAll(tailer.poll().map { it.text })
        val offloaded = LoadErrorClassifier.offloadedLayers(lines.snapshot())
        val props = try {
            fetchProps(baseUrl, apiKey)
        } catch (e: CancellationException) {
            // Stop the started but unpublished process, then let the cancellation propagate.
            withContext(NonCancellable) {
                stopProcess(process)
                forgetPid()
                setState(SidecarState.Idle)
                health?.updateLlamaSidecar(ServerState.Unavailable)
            }
            throw e
        }

        val buildBackend = SidecarBackend.of(toolchain.status.value) ?: SidecarBackend.of(paths.variant, null)
        // The context size the server reports wins over the requested one when /props answers.
        val created = SidecarSession(
            model = model,
            baseUrl = baseUrl,
            apiKey = apiKey,
            pid = process.pid,
            gpuLayers = gpuLayers,
            contextTokens = props?.nCtx ?: model.contextTokens,
            offloadedLayers = offloaded,
            backend = SidecarBackend.reported(buildBackend, gpuLayers, offloaded),
            buildInfo = props?.buildInfo,
            logFile = logFile,
            process = process,
            failureKey = key,
            startedAtMillis = clock(),
        )

        // Published under the lock so that onExit's `session !== exited` check and stopLocked's
        // take-and-clear see a consistent value.
        synchronized(stateLock) { session = created }
        _offloadedLayers.value = offloaded
        _loadedModelId.value = model.modelId
        _isLoaded.value = true
        _lastError.value = null
        setState(SidecarState.Ready(created))
        health?.updateLlamaSidecar(ServerState.Running)
        // Registered after the session is published, so an exit at any point finds this session
        // still owning the service.
        watchExit(created)

        val offLabel = offloaded?.let { "${it.first}/${it.second}" } ?: "not reported"
        Logger.i(TAG, "llama-server serving '${model.modelId}' (${created.backendLabel}, offload $offLabel, n_ctx ${created.contextTokens})")
        return StartOutcome.Started(created)
    }

    private fun failedStart(lines: List<String>, exitCode: Int, port: Int): StartOutcome {
        // Bind failures are matched case-insensitively and win over the classifier, so start
        // retries on a new port.
        if (lines.any { line -> BIND_FAILURES.any { line.lowercase().contains(it) } }) {
            return StartOutcome.PortTaken(
                port,
                ClassifiedLoadError(
                    code = "model_load_failed",
                    message = "llama-server could not bind a loopback port (tried ${MAX_PORT_ATTEMPTS}).",
                    evidence = lines.lastOrNull { line -> BIND_FAILURES.any { line.lowercase().contains(it) } },
                ),
            )
        }
        val classified = LoadErrorClassifier.classify(lines, exitCode)
            ?: ClassifiedLoadError(
                code = "model_load_failed",
                message = "llama-server exited during the load (exit status $exitCode) without printing a reason.",
                hint = "See the inference runtime log.",
            )
        // Name the kill signal when the classifier found no more specific cause.
        if (classified.code == "model_load_failed" && KILL_SIGNAL_EXITS.containsKey(exitCode)) {
            return StartOutcome.Failed(
                classified.copy(
                    message = "llama-server was killed during the load (exit status $exitCode, " +
                        "${KILL_SIGNAL_EXITS[exitCode]}) — on Linux usually the kernel's out-of-memory killer.",
                    hint = "Free memory or load a smaller model; it is tried again on a later request.",
                ),
                deterministic = false,
            )
        }
        return StartOutcome.Failed(classified, deterministic = classified.code in DETERMINISTIC_CODES)
    }

    private fun fail(model: SidecarModel, key: String, error: ClassifiedLoadError, deterministic: Boolean): Nothing {
        // A failed start never counts as a stable run, so repeated start failures keep growing the
        // backoff.
        failures[key] = nextFailure(failures[key], error, deterministic, stableRun = false)
        _isLoaded.value = false
        _loadedModelId.value = null
        _offloadedLayers.value = null
        _lastError.value = error.message
        setState(SidecarState.Failed(model.modelId, error, crashed = false))
        health?.updateLlamaSidecar(ServerState.Failed, "${error.code}: ${error.message}")
        Logger.w(TAG, "llama-server could not serve '${model.modelId}': ${error.code}: ${error.message}")
        throw error.toException()
    }

    // --- Failure backoff ---------------------------------------------------

    /**
     * Waits out a recorded failure's backoff when it is short, or refuses until it has drained.
     * A deterministic failure is refused outright.
     */
    private suspend fun waitOutBackoff(record: FailureRecord) {
        // Deterministic failures are refused without any wait.
        if (record.deterministic) throw record.error.toException()
        val remaining = record.retryAt(config) - clock()
        if (remaining <= 0L) return
        if (remaining > config.inlineBackoffMaxMillis) {
            // Rounded up to whole seconds: 1,001 ms reads as 2 s.
            val seconds = (remaining + 999) / 1_000
            val hint = listOfNotNull(record.error.hint, "It will be tried again on a request in ${seconds}s.")
                .joinToString(" ")
            throw record.error.copy(hint = hint).toException()
        }
        // Short backoffs are waited out inline while the lifecycle lock is held.
        delay(remaining)
    }

    // --- Crash supervision -------------------------------------------------

    /**
     * Marks the service Failed the moment the process dies, without waiting for a request.
     *
     * Not a restart: the next request's [ensureRunning] does that.
     */
    private fun watchExit(watched: SidecarSession) {
        // The callback runs on whichever thread completes the exit future; the work moves onto the
        // sidecar's scope.
        watched.process.onExit().thenAccept { exited ->
            // onExit claims the session under the state lock.
            scope.launch { onExit(watched, exited.exitValue()) }
        }
    }

    private fun onExit(exited: SidecarSession, exitCode: Int?) {
        // A deliberate stop is not a crash.
        if (exited.stopping) return
        synchronized(stateLock) {
            // A newer session or a stop has already replaced this one, so nothing is recorded.
            if (session !== exited) return // another session already owns the service
            session = null
        }
        forgetPid()
        val error = crashError(exited, exitCode)
        // A run of at least a minute resets the failure count, so a long-serving crash does not
        // inherit an old backoff.
        val stableRun = clock() - exited.startedAtMillis >= STABLE_RUN_MILLIS
        failures[exited.failureKey] = nextFailure(failures[exited.failureKey], error, deterministic = false, stableRun = stableRun)
        _isLoaded.value = false
        _loadedModelId.value = null
        _offloadedLayers.value = null
        _lastError.value = error.message
        setState(SidecarState.Failed(exited.model.modelId, error, crashed = true))
        health?.updateLlamaSidecar(ServerState.Failed, "${error.code}: ${error.message}")
        Logger.w(TAG, "llama-server (pid ${exited.pid}) stopped serving '${exited.model.modelId}': ${error.message}")
    }

    private fun crashError(crashed: SidecarSession, exitCode: Int?): ClassifiedLoadError {
        val tail = readTail(crashed.logFile)
        val classified = LoadErrorClassifier.classify(tail, exitCode)
        val status = exitCode?.let { " (exit status $it)" }.orEmpty()
        // Only the named crash classes keep their code; everything else becomes sidecar_crashed
        // with the last log line as evidence.
        if (classified != null && classified.code in CRASH_CLASSES) {
            return classified.copy(
                message = "llama-server stopped while serving '${crashed.model.modelId}'$status: ${classified.message}",
            )
        }
        val last = classified?.evidence ?: tail.lastOrNull { it.isNotBlank() }
        val message = "llama-server stopped unexpectedly while serving '${crashed.model.modelId}'$status" +
            (last?.let { ": $it" } ?: ".")
        return ClassifiedLoadError(
            code = "sidecar_crashed",
            message = message,
            hint = "The next request starts it again. The runtime log is ${crashed.logFile}.",
            evidence = last,
        )
    }

    // --- Stopping ----------------------------------------------------------

    private suspend fun stopLocked() {
        // The session is taken and cleared under the lock before the process is stopped. That
        // makes onExit's identity check fail for it, and currentSession stops returning it at
        // once.
        val running = synchronized(stateLock) {
            session.also { session = null }
        } ?: return
        withContext(NonCancellable + Dispatchers.IO) { stopBlocking(running) }
        _isLoaded.value = false
        _loadedModelId.value = null
        _offloadedLayers.value = null
    }

    private fun stopBlocking(running: SidecarSession) {
        // Set before terminate, so onExit and failureOf see the exit as deliberate and not as a
        // crash.
        running.stopping = true
        stopProcess(running.process)
        forgetPid()
        Logger.i(TAG, "Stopped llama-server pid ${running.pid} ('${running.model.modelId}')")
    }

    private fun stopProcess(process: ManagedProcess) {
        if (!process.isAlive) return
        process.terminate()
        // A timeout or failed wait counts as not exited; the whole tree is then killed.
        val exited = runCatching { process.onExit().get(config.stopGraceMillis, TimeUnit.MILLISECONDS) }.isSuccess
        if (!exited || process.isAlive) {
            process.treeKill()
        }
    }

    /** Stops the serving process if the JVM ends without [close] running. */
    private fun ensureShutdownHook() {
        // One hook per sidecar instance, reused across restarts.
        if (shutdownHook != null) return
        val hook = Thread({
            // The session is read when the JVM exits, so the hook stops whichever process is
            // serving then.
            session?.let { running -> runCatching { stopBlocking(running) } }
        }, "llama-server-sidecar-shutdown")
        // Adding a hook fails once JVM shutdown has begun; shutdownHook then stays null and a
        // later spawn tries again.
        runCatching { Runtime.getRuntime().addShutdownHook(hook) }
            .onSuccess { shutdownHook = hook }
    }

    // --- Pid registry ------------------------------------------------------

    private fun recordPid(process: ManagedProcess) {
        val registry = pids ?: return
        // A failed write is only logged. The server keeps running, but an orphan from this run
        // cannot be reaped later.
        runCatching { registry.write(PidRecord.forSpawn(instance, 1, process)) }
            .onFailure { Logger.w(TAG, "Could not record the llama-server pid: ${it.message}") }
    }

    private fun forgetPid() {
        // The registry holds one record per instance, so forgetting is keyed by instance alone.
        runCatching { pids?.remove(instance) }
    }

    /**
     * Reaps servers left by earlier runs of THIS app. Keyed on the owner pid, so a second app
     * instance never touches a live sibling's server.
     */
    private fun reapOrphansOnce() {
        if (reaped) return
        // Set before the work, so a failing reap is not retried on later starts.
        reaped = true
        val registry = pids ?: return
        runCatching {
            // Jobs whose owning app is still running are kept; only records of dead owners are
            // reaped.
            val live = registry.all().filter(::ownerAlive).map { it.job }.toSet()
            for (outcome in registry.reap(live)) {
                if (outcome.killed.isNotEmpty()) {
                    Logger.w(TAG, "Reaped an orphaned llama-server (pid ${outcome.killed.joinToString()}) left by ${outcome.job}")
                }
            }
        }.onFailure { Logger.w(TAG, "Orphan reaping failed: ${it.message}") }
    }

    /** Start-instant comparison, not bare liveness: pids are reused, and a live stranger is not ours. */
    private fun ownerAlive(record: PidRecord): Boolean {
        val handle = ProcessHandle.of(record.ownerPid).orElse(null) ?: return false
        if (!handle.isAlive) return false
        // With no recorded start instant, a live pid is taken as the owner, so its server is kept.
        val recorded = record.ownerStart ?: return true
        return ProcessTree.startInstantsMatch(recorded, handle.info().startInstant().orElse(null))
    }

    // --- Environment -------------------------------------------------------

    /**
     * The child's environment: the parent's, with the runtime folders on the library search path,
     * the toolchain's library variables put in front of any existing value, and the session API key
     * added.
     *
     * On Windows a variable is applied under the spelling of an existing key that matches it
     * ignoring case.
     */
    internal fun childEnv(paths: LlamaPaths, apiKey: String): Map<String, String> {
        val built = ChildEnv.builder(parentEnv, os)
            .llamaLibraryPath(paths.binDir, paths.libDir)
            .build()
        val env = built.toMutableMap()
        val separator = if (os == DesktopOs.WINDOWS) ";" else ":"
        for ((name, value) in toolchain.libraryEnv()) {
            // On Windows, keys match ignoring case, so an inherited "Path" is extended in place
            // and no second "PATH" entry is added.
            val existingKey = env.keys.firstOrNull { it.equals(name, ignoreCase = os == DesktopOs.WINDOWS) } ?: name
            val existing = env[existingKey]
            env[existingKey] = when {
                existing.isNullOrEmpty() -> value
                // When the toolchain value already holds every existing entry, it replaces the
                // existing one instead of being prepended. "a:b" over "b" stays "a:b"; "a" over
                // "c" becomes "a:c".
                value.split(separator).containsAll(existing.split(separator)) -> value
                else -> "$value$separator$existing"
            }
        }
        // Set last, so it overrides any LLAMA_API_KEY inherited from the parent environment.
        env["LLAMA_API_KEY"] = apiKey
        return env
    }

    // --- Helpers -----------------------------------------------------------

    /**
     * Resolves the offload decision here, once, so the same value is launched and then reported.
     *
     * A negative request means automatic: every layer on a verified GPU build, none otherwise.
     */
    private fun resolveGpuLayers(requested: Int): Int {
        // A non-negative request is launched as given; 0 keeps every layer on the CPU.
        if (requested >= 0) return requested
        val status = toolchain.status.value
        val gpuCapable = status is LlamaToolchainStatus.Ready && status.verified &&
            SidecarBackend.of(status) != "cpu"
        // 999 offloads every layer.
        return if (gpuCapable) 999 else 0
    }

    private fun rotateLog(): File {
        val log = File(workDir, LOG_NAME)
        if (log.exists()) {
            val previous = File(workDir, PREVIOUS_LOG_NAME)
            // The previous log is deleted first because renaming onto an existing file can fail.
            previous.delete()
            // When the rename fails, the current log is emptied in place so the new run starts
            // from an empty file.
            if (!log.renameTo(previous)) {
                // The rename failed; empty the log in place instead.
                runCatching { RandomAccessFile(log, "rw").use { it.setLength(0) } }
            }
        }
        return log
    }

    private fun trimLogIfLarge(running: SidecarSession) {
        val log = running.logFile
        // Truncated only between requests, once the log passes the configured size.
        if (log.length() <= config.maxLogBytes) return
        runCatching { RandomAccessFile(log, "rw").use { it.setLength(0) } }
            .onSuccess { Logger.i(TAG, "Truncated ${log.name} past ${config.maxLogBytes} bytes") }
    }

    /** Content-addressed, so an identical template is written once. */
    private fun writeTemplate(template: String): String {
        // The first 6 digest bytes give a 12-hex-character file name.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(template.toByteArray(StandardCharsets.UTF_8))
            .take(6).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val file = File(workDir, "chat-template-$key.jinja")
        // An existing template file is reused and never rewritten.
        if (!file.isFile) file.writeText(template, StandardCharsets.UTF_8)
        return file.absolutePath
    }

    private fun readTail(log: File): List<String> = runCatching {
        RandomAccessFile(log, "r").use { raf ->
            val start = maxOf(0L, raf.length() - TAIL_BYTES)
            raf.seek(start)
            // At most TAIL_BYTES long, so the Int conversion cannot overflow.
            val buffer = ByteArray((raf.length() - start).toInt())
            raf.readFully(buffer)
            String(buffer, StandardCharsets.UTF_8).lines().filter { it.isNotBlank() }
        }
    }.getOrDefault(emptyList())

    // Each probe is bounded to 2 s; a refused connection or any error returns null and polling
    // goes on.
    private suspend fun healthStatus(baseUrl: String): Int? = withTimeoutOrNull(HEALTH_TIMEOUT_MILLIS) {
        try {
            http.get("$baseUrl/health").status.value
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun fetchProps(baseUrl: String, apiKey: String): Props? = withTimeoutOrNull(PROPS_TIMEOUT_MILLIS) {
        try {
            val response = http.get("$baseUrl/props") { header("Authorization", "Bearer $apiKey") }
            // A non-200 answer or an unparsable body leaves the session on the requested values.
            if (response.status.value != HTTP_OK) return@withTimeoutOrNull null
            val root = Json.parseToJsonElement(response.bodyAsText()) as? JsonObject ?: return@withTimeoutOrNull null
            val defaults = root["default_generation_settings"] as? JsonObject
            Props(
                nCtx = (defaults?.get("n_ctx") as? JsonPrimitive)?.intOrNull,
                buildInfo = (root["build_info"] as? JsonPrimitive)?.contentOrNull,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "GET /props failed: ${e.message}")
            null
        }
    }

    private fun runtimeMissing(): ClassifiedLoadError {
        val detail = when (val status = toolchain.status.value) {
            is LlamaToolchainStatus.Provisioning -> "it is being installed"
            is LlamaToolchainStatus.Failed -> "its installation failed (${status.code}: ${status.message})"
            else -> "it is not installed"
        }
        return ClassifiedLoadError(
            code = "inference_runtime_missing",
            message = "This model needs the llama.cpp inference runtime, and $detail.",
            hint = FailureCodes.remedy("inference_runtime_missing"),
        )
    }

    private fun setState(next: SidecarState) {
        _state.value = next
    }

    // --- Failure identity --------------------------------------------------

    /**
     * Everything that can make THIS start fail the way the last one did: the model (without its chat
     * template), the runtime binary, and the size and timestamp of every file the server will open.
     */
    private fun failureKey(model: SidecarModel, paths: LlamaPaths): String {
        // Size and modification time stand in for content; a missing file stats as 0:0.
        fun stat(path: String): String = File(path).let { "${it.length()}:${it.lastModified()}" }
        return buildString {
            // The chat template is left out, so a template change alone does not clear a recorded
            // failure.
            append(model.copy(chatTemplate = null)).append('|')
            append(paths.server).append('@').append(stat(paths.server)).append('|')
            append(stat(model.modelPath))
            for (adapter in model.adapters) append('|').append(stat(adapter.path))
        }
    }

    private fun nextFailure(previous: FailureRecord?, error: ClassifiedLoadError, deterministic: Boolean, stableRun: Boolean): FailureRecord {
        val now = clock()
        // The count starts over at 1 when there is no earlier failure, when the crashed run was
        // stable, or when the last failure is older than twice the max backoff. Only a fresh
        // streak keeps growing.
        val count = if (previous == null || stableRun || now - previous.at > config.backoffMaxMillis * 2) {
            1
        } else {
            previous.count + 1
        }
        return FailureRecord(error, deterministic, count, now)
    }

    private data class Props(val nCtx: Int?, val buildInfo: String?)

    /** How one spawn attempt ended. */
    private sealed interface StartOutcome {
        data class Started(val session: SidecarSession) : StartOutcome

        data class Failed(val error: ClassifiedLoadError, val deterministic: Boolean) : StartOutcome

        data class PortTaken(val port: Int, val error: ClassifiedLoadError) : StartOutcome
    }

    private data class FailureRecord(val error: ClassifiedLoadError, val deterministic: Boolean, val count: Int, val at: Long) {
        /**
         * Backoff doubles per consecutive failure up to the cap. With a 1,000 ms base, count 3
         * waits 1,000 shl 2 = 4,000 ms. The shift stops at 16, so count 40 still waits at most
         * 1,000 × 65,536 ms before the max clamps it.
         */
        fun retryAt(config: SidecarConfig): Long = at + minOf(config.backoffBaseMillis shl minOf(count - 1, MAX_BACKOFF_SHIFT), config.backoffMaxMillis)
    }

    companion object {
        /** Under the work dir. */
        const val LOG_NAME = "llama-server.log"

        const val PREVIOUS_LOG_NAME = "llama-server.prev.log"

        /** Separates sidecar instances within one process for PID-file identity. */
        private val INSTANCES = AtomicInteger()

        private const val HTTP_OK = 200

        private const val CONNECT_TIMEOUT_MILLIS = 5_000L

        private const val HEALTH_TIMEOUT_MILLIS = 2_000L

        private const val PROPS_TIMEOUT_MILLIS = 5_000L

        private const val EXIT_READ_MILLIS = 5_000L

        private const val MAX_PORT_ATTEMPTS = 3

        /** Keep the tail of the load output, not the header. */
        private const val MAX_KEPT_LINES = 2_000

        /** How much of a crashed process's log to read when naming the crash. */
        private const val TAIL_BYTES = 64L * 1024

        /** Caps the backoff exponent so the shift stays bounded. */
        private const val MAX_BACKOFF_SHIFT = 16

        /** A run shorter than this was a start that died; anything longer was working. */
        private const val STABLE_RUN_MILLIS = 60_000L

        /** llama.cpp's messages when a bind fails. */
        private val BIND_FAILURES = listOf("couldn't bind", "could not bind", "address already in use")

        /** Failures no second attempt can fix. */
        private val DETERMINISTIC_CODES = setOf(
            "arch_unsupported",
            "native_library_missing",
            "file_missing",
            "adapter_base_mismatch",
            "model_load_failed",
        )

        /** Crash causes that are named; anything else is reported as an unexpected stop. */
        private val CRASH_CLASSES = setOf("out_of_memory", "native_library_missing")

        /** Exit statuses of a process ended by a signal (128 + the signal number). */
        private val KILL_SIGNAL_EXITS = mapOf(
            129 to "SIGHUP",
            130 to "SIGINT",
            137 to "SIGKILL",
            143 to "SIGTERM",
        )

        /**
         * A free loopback port.
         *
         * Binding and releasing can race another process; a [StartOutcome.PortTaken] then retries
         * on another port rather than failing the load.
         */
        internal fun freeLoopbackPort(): Int = ServerSocket().use { socket ->
            socket.reuseAddress = false
            // Port 0 makes the OS choose a free port. The socket is closed on return, so the port
            // can be taken before llama-server binds it.
            socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
            socket.localPort
        }
    }

    private class BoundedLines(private val capacity: Int) {
        private val lines = ArrayDeque<String>()

        fun addAll(batch: List<String>) {
            for (line in batch) {
                // The oldest line is dropped once the deque is full, keeping the most recent
                // 2,000.
                if (lines.size >= capacity) lines.removeFirst()
                lines.addLast(line)
            }
        }

        fun snapshot(): List<String> = lines.toList()
    }
}
