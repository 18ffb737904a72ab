package com.seldaro.ai.engine

import com.seldaro.ai.training.process.ProcessTree
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages the lifecycle of the seldaro-ai-engine child process.
 *
 * Uses [ProcessBuilder] to launch the engine via Unix domain socket,
 * monitors process health, and provides start/stop/status operations.
 * Automatically resolves the engine binary and cleans up stale sockets.
 */
class EngineProcessManager(
    private val engineBinaryPath: String? = null,
    private val socketPath: String = defaultSocketPath(),
    /** Path passed as `--model-dir`; `null` leaves the engine's default in place. */
    private val modelDirectory: String? = null,
    /** TCP port the engine serves on, passed as `--http-port`; [enginePortOverride] first, then [DEFAULT_HTTP_PORT]. */
    private val httpPort: Int = enginePortOverride ?: DEFAULT_HTTP_PORT,
    /** Directories searched for the engine binary, in priority order. */
    private val binarySearchPaths: List<String> = defaultBinarySearchPaths(),
    /** Directory holding `engine.log` and the `engine.pid` PID file. */
    private val logDir: File = defaultLogDir(),
    /** Where the app bundle may carry its own engine (see [EngineBinaryLocations.bundledCandidates]). */
    private val bundledBinaryCandidates: List<File> = EngineBinaryLocations.bundledCandidates(),
    /** When this build of the app was made, or `null` when it cannot be determined. */
    private val appBuiltAt: Instant? = EngineBinaryLocations.appBuildInstant(),
    /** How this system attributes a TCP port / Unix socket to the processes holding it. */
    private val endpointOwners: EndpointOwnerLookup = SystemEndpointOwnerLookup,
) {
    companion object {
        private const val BINARY_NAME = "seldaro-ai-engine"
        /** Fallback port when no override is given (see [enginePortOverride]). */
        const val DEFAULT_HTTP_PORT: Int = 8089
        private const val ENGINE_DEFAULT_SOCKET_PATH = "/tmp/seldaro-ai-engine.sock"
        private const val LOG_FILE_NAME = "engine.log"
        /** Name of the file recording the engine process this manager started, for the next launch to find. */
        const val PID_FILE_NAME = "engine.pid"

        /** Once the log passes this size, [rotateLogIfNeeded] starts a fresh file. */
        private const val MAX_LOG_FILE_BYTES = 8L * 1024 * 1024

        /** Older logs kept as `engine.log.1` .. `engine.log.3`; anything beyond that is dropped. */
        private const val MAX_ROTATED_GENERATIONS = 3

        /** A log this many times the limit is deleted rather than rotated (see [rotateLogIfNeeded]). */
        private const val LEGACY_BLOAT_MULTIPLIER = 4L

        private const val SOCKET_POLL_INTERVAL_MS = 100L
        private const val SOCKET_TIMEOUT_MS = 30_000L
        private const val GRACEFUL_SHUTDOWN_TIMEOUT_MS = 3_000L
        /** Grace a reclaimed engine gets after SIGTERM before SIGKILL. */
        private const val RECLAIM_GRACE_MS = GRACEFUL_SHUTDOWN_TIMEOUT_MS
        /** Grace used when the app itself is exiting. */
        private const val SHUTDOWN_HOOK_GRACE_MS = 2_000L
        /** How long to wait for a freed port/socket to actually stop accepting connections. */
        private const val ENDPOINT_RELEASE_TIMEOUT_MS = 3_000L
        private const val ENDPOINT_RELEASE_POLL_MS = 50L

        // Auto-restart configuration
        private const val MAX_RESTART_ATTEMPTS = 5
        private const val STABLE_UPTIME_MS = 60_000L
        private const val WATCHDOG_POLL_INTERVAL_MS = 5_000L
        private const val WATCHDOG_FAILURE_THRESHOLD = 3
        private const val STARTUP_HEALTH_POLL_MS = 500L
        private const val STARTUP_HEALTH_TIMEOUT_MS = 30_000L

        /** Retained stdout/stderr tail lines for failure diagnostics. */
        private const val PROCESS_LOG_CAPACITY = 100

        /** Most recent launch output lines, shown if the engine dies before becoming ready. */
        private const val LAUNCH_OUTPUT_CAPACITY = 40

        /** How many of those lines a single status line quotes. */
        private const val STATUS_OUTPUT_LINES = 5

        /** Each quoted output line is cut to this length. */
        private const val STATUS_LINE_MAX_CHARS = 160

        /** How long to wait for the output readers to drain after a child dies. */
        private const val READER_DRAIN_TIMEOUT_MS = 1_000L

        /** Pattern for the version line the engine prints. */
        internal val VERSION_PATTERN = Regex("""Seldaro AI Engine v(\S+)""")

        /** Environment variable that disables stdio buffering in the launched engine. */
        const val UNBUFFERED_IO_ENV = "NSUnbufferedIO"

        /** Default logging directory: `~/.seldaro-ai`. */
        fun defaultLogDir(): File =
            File(System.getProperty("user.home"), ".seldaro-ai")

        /** Default binary search paths: `~/.seldaro-ai/bin`, `/usr/local/bin`, then every `PATH` dir. */
        fun defaultBinarySearchPaths(): List<String> {
            val paths = mutableListOf<String>()
            paths += File(System.getProperty("user.home"), ".seldaro-ai/bin").path
            paths += "/usr/local/bin"
            // PATH directories come after the two fixed ones; blank entries are skipped and
            // duplicates are kept.
            System.getenv("PATH")?.split(File.pathSeparator)?.forEach { dir ->
                if (dir.isNotBlank()) paths += dir
            }
            return paths
        }

        /**
         * Resolve the engine's Unix-socket path.
         *
         * `SELDARO_ENGINE_SOCKET` overrides this verbatim. Otherwise the path is chosen per
         * platform: macOS resolves under `~/Library/Application Support/Seldaro`, Linux under
         * `$XDG_RUNTIME_DIR` (or `/tmp` when unset), and anything else falls back to the
         * engine's own default in `/tmp`.
         */
        fun defaultSocketPath(): String {
            // A non-blank SELDARO_ENGINE_SOCKET wins on every platform; a blank one is ignored.
            System.getenv("SELDARO_ENGINE_SOCKET")?.takeIf { it.isNotBlank() }?.let { return it }

            val os = (System.getProperty("os.name") ?: "").lowercase()
            val home = System.getProperty("user.home")

            return when {
                os.contains("mac") -> {
                    val dir = File(home, "Library/Application Support/Seldaro")
                    // Computing the default creates this directory as a side effect.
                    if (!dir.exists()) dir.mkdirs()
                    File(dir, "engine.sock").absolutePath
                }
                // For example, XDG_RUNTIME_DIR=/run/user/1000 gives
                // /run/user/1000/seldaro-engine.sock.
                os.contains("nux") || os.contains("nix") -> {
                    val runtimeDir = System.getenv("XDG_RUNTIME_DIR")
                        ?.takeIf { it.isNotBlank() }
                        ?: "/tmp"
                    "$runtimeDir/seldaro-engine.sock"
                }
                else -> ENGINE_DEFAULT_SOCKET_PATH
            }
        }
    }

    /**
     * The engine's PID file, written once the process is launched and removed when it stops.
     *
     * It records the engine's pid plus enough identity — the owning app, the binary, and both
     * processes' start instants — for the NEXT launch to decide whether an engine it finds
     * is its own orphan or another app's.
     */
    val pidFile = EnginePidFile(File(logDir, PID_FILE_NAME))

    private val logFile: File
        get() = File(logDir, LOG_FILE_NAME)

    /** True once the engine has reported healthy and the launched process is alive. */
    @Volatile
    var isRunning: Boolean = false
        private set

    /** The launched engine process, or `null` when none is running. */
    @Volatile
    var engineProcess: Process? = null
        private set

    /** `System.currentTimeMillis()` of the successful start, or `null`. */
    @Volatile
    var startupTime: Long? = null
        private set

    /** Current lifecycle status, updated as the engine starts, runs, and fails; changes are broadcast to listeners. */
    @Volatile
    var status: EngineStatus = EngineStatus.Stopped
        /**
         * Listeners run on the assigning thread on every assignment, including an unchanged value.
         * That thread may be holding lifecycleMutex.
         */
        private set(value) {
            field = value
            notifyStatusListeners(value)
        }

    /**
     * The binary chosen by the last [start] (see [resolveBinary]), so the UI can tell WHICH
     * engine produced a failure. `null` until a start has been attempted.
     */
    @Volatile
    var resolvedBinary: ResolvedEngineBinary? = null
        private set

    /**
     * The engine's self-reported version, parsed by [VERSION_PATTERN]. Cleared on each start
     * and `null` while unknown.
     */
    @Volatile
    var engineVersion: String? = null
        internal set

    private val scope = CoroutineScope(Dispatchers.IO)
    /** Serializes start/stop/restart so concurrent auto-restart attempts cannot interleave. */
    private val lifecycleMutex = Mutex()
    private var crashMonitorJob: Job? = null
    private var watchdogJob: Job? = null
    private var restartJob: Job? = null
    /** Readers draining the engine's stdout/stderr. */
    private var stdoutReaderJob: Job? = null
    private var stderrReaderJob: Job? = null
    private var restartAttempts = 0
    private var consecutiveHealthFailures = 0

    /** Set once the app begins quitting, so the engine's death is not treated as a crash and relaunched. */
    @Volatile
    private var shuttingDown = false

    private val aborting
        get() = shuttingDown || stopRequested

    /**
     * Whether [stop] was called explicitly.
     *
     * [shuttingDown] cannot answer this: it is flipped only by the shutdown hook, so the
     * auto-restart loop would otherwise treat a deliberate stop as a crash.
     */
    @Volatile
    private var stopRequested = false

    /**
     * Serializes launching with shutdown, so [shutdownNow] either sees the launched process or
     * prevents the launch.
     */
    private val launchLock = Any()

    /**
     * Engines this manager found already holding its socket or port and stopped so it could get
     * one. Kept for the lifetime of the manager so the UI can say what was reclaimed, and why.
     */
    private val reclaimed = mutableListOf<ReclaimedEngine>()

    /** Snapshot of engines reclaimed since this manager was created. */
    val reclaimedEngines: List<ReclaimedEngine>
        get() = synchronized(reclaimed) { reclaimed.toList() }

    /** Ring buffer of recent stdout/stderr lines from the engine process. */
    private val processLogBuffer = ArrayDeque<String>(PROCESS_LOG_CAPACITY)

    /** The most recent [LAUNCH_OUTPUT_CAPACITY] lines of the CURRENT launch's output, in arrival order. */
    @Volatile
    private var launchOutput = LaunchOutput(LAUNCH_OUTPUT_CAPACITY)

    /** Recent stdout/stderr lines from the engine process (for diagnostics). */
    val processLogs: List<String>
        get() = synchronized(processLogBuffer) { processLogBuffer.toList() }

    /** Registered listeners that fire whenever [status] changes. */
    private val statusListeners = CopyOnWriteArrayList<(EngineStatus) -> Unit>()

    // Guards shutdown-hook registration/removal.
    private val hookLock = Any()
    private var hookRegistered = false
    /**
     * A single Thread object is reused across every add/remove cycle; the JVM starts it only at
     * exit.
     */
    private val shutdownHook = Thread({ shutdownNow() }, "seldaro-engine-shutdown")

    private val engineClient by lazy { EngineClient(socketPath, httpPort) }

    /** Registers a listener fired whenever [status] changes. */
    fun addStatusListener(listener: (EngineStatus) -> Unit) {
        statusListeners += listener
    }

    /** Unregisters a previously added status listener. */
    fun removeStatusListener(listener: (EngineStatus) -> Unit) {
        statusListeners -= listener
    }

    /** Notifies all registered status listeners of the new [newStatus]. */
    private fun notifyStatusListeners(newStatus: EngineStatus) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during a
        // notification do not disturb this loop.
        for (listener in statusListeners) {
            try {
                listener(newStatus)
            } catch (e: Exception) {
                log("Status listener threw an exception: ${e.message}")
            }
        }
    }

    /** Appends a single [line] to the diagnostic log ring buffer. */
    internal fun appendProcessLog(line: String) {
        synchronized(processLogBuffer) {
            // Capacity 100: the oldest line is dropped before the 101st is added.
            if (processLogBuffer.size >= PROCESS_LOG_CAPACITY) {
                processLogBuffer.removeFirst()
            }
            processLogBuffer.addLast(line)
        }
    }

    /**
     * Launches a coroutine draining one of the engine's output streams. Stored and cancelled on
     * a stop or a new launch, so a reader never outlives the process it was attached to.
     */
    private fun launchStreamReader(process: Process, streamName: String, output: LaunchOutput): Job {
        // Any name other than "stdout" reads stderr.
        val stream = if (streamName == "stdout") process.inputStream else process.errorStream
        return scope.launch(Dispatchers.IO) {
            readStream(
                stream,
                streamName,
                this@EngineProcessManager,
                output,
            )
        }
    }

    /** Waits for the output readers to finish, bounded so a wedged reader cannot hang the caller. */
    private suspend fun drainReaders() {
        // Both joins share one 1000 ms budget.
        withTimeoutOrNull(READER_DRAIN_TIMEOUT_MS) {
            stdoutReaderJob?.join()
            stderrReaderJob?.join()
        }
    }

    /**
     * Resolves the engine binary, launches it over its Unix socket, polls for the socket file
     * and then polls engine health until ready (30 s timeout).
     *
     * On success sets [isRunning] to `true`, [startupTime] to now, status to
     * [EngineStatus.Running], and starts a crash monitor and watchdog.
     *
     * @throws EngineException if the engine crashes before startup completes, if the socket or
     *     health check times out, or if the binary cannot be used.
     */
    suspend fun start() {
        val failure = lifecycleMutex.withLock {
            // A previous stop() leaves stopRequested set, which would abort every poll of this
            // launch. A manual start also gives auto-restart a full attempt budget.
            stopRequested = false
            restartAttempts = 0
            startLocked().also { failure ->
                if (failure != null) {
                    // Failed is published while the lock is still held. The exception is thrown
                    // outside it, so callers never hold the mutex while handling it.
                    status = EngineStatus.Failed(failure.message)
                }
            }
        }
        if (failure != null) {
            throw EngineException(failure.message, failure.cause)
        }
    }

    /**
     * Starts the engine. The caller must hold [lifecycleMutex].
     *
     * Returns the failure, or `null` on success.
     */
    private suspend fun startLocked(): EngineStartFailure? {
        // The current engine is healthy enough to have reported running. Never spawn another
        // one over it; a crashed engine falls through and is replaced.
        val existingProcess = engineProcess
        // A healthy engine is never relaunched. Repeated start() calls are no-ops while it runs.
        if (isRunning && existingProcess != null && existingProcess.isAlive) {
            log("Engine already running (pid ${existingProcess.pid()}) -- skipping start")
            return null
        }

        // The app is exiting: an engine started now would outlive it.
        if (shuttingDown) {
            return EngineStartFailure(
                message = "The app is shutting down; the engine was not started",
                retryable = false,
            )
        }

        // Whatever is left is NOT running. Reap it before launching a replacement so at most
        // one child is ever in flight.
        if (existingProcess != null) {
            if (existingProcess.isAlive) {
                log("Stopping leftover engine process (pid ${existingProcess.pid()}) from an earlier attempt")
                terminateChild(existingProcess, GRACEFUL_SHUTDOWN_TIMEOUT_MS)
            }
            // Cleared even when the leftover had already died, so the next launch never inherits a
            // stale reference.
            engineProcess = null
        }

        status = EngineStatus.Starting
        log("Starting engine process...")

        val binary = resolveBinary()
            ?: return EngineStartFailure(
                message = "Cannot find $BINARY_NAME binary. Searched: app bundle resources, " +
                    "explicit path, ~/.seldaro-ai/bin, /usr/local/bin, PATH",
                retryable = false,
            )

        resolvedBinary = binary
        engineVersion = null
        log("Engine binary: ${binary.description}")
        // Warn rather than refuse.
        binary.staleWarning?.let { log("WARNING: $it") }

        // A stale warning is appended only to a failure; on success it was only logged above.
        return launchResolved(binary)?.let { failure ->
            // A stale binary is reported alongside the failure it may have caused.
            binary.staleWarning?.let { stale -> failure.copy(message = "${failure.message}. Note: $stale") }
                ?: failure
        }
    }

    /** Launches and waits for [binary]. */
    @Suppress("TooGenericExceptionThrown")
    private suspend fun launchResolved(binary: ResolvedEngineBinary): EngineStartFailure? {
        // Preflight off the calling thread: it inspects other processes and blocks.
        withContext(Dispatchers.IO) { preflight(binary) }?.let { return it }

        // For example: `<binary> --socket-path /tmp/seldaro-ai-engine.sock --http-port 8089`,
        // followed by `--model-dir <dir>` only when one is configured.
        val command = buildList {
            add(binary.path)
            add("--socket-path")
            add(socketPath)
            add("--http-port")
            add(httpPort.toString())
            modelDirectory?.let {
                add("--model-dir")
                add(it)
            }
        }

        // Engine log directory.
        logDir.mkdirs()

        log("Launching: ${command.joinToString(" ")}")

        val process = try {
            // ProcessBuilder.start() runs inside this lock, so shutdownNow cannot read
            // engineProcess between the spawn and the assignment. The `return` below leaves the
            // function and releases the monitor.
            synchronized(launchLock) {
                // Checked UNDER the lock: the shutdown hook reads shuttingDown and engineProcess
                // under the same lock, so the engine either never starts, or starts early enough
                // for the hook to find it.
                if (shuttingDown) {
                    return EngineStartFailure(
                        message = "The app is shutting down; the engine was not started",
                        retryable = false,
                    )
                }
                ProcessBuilder(command)
                    // stderr is read separately from stdout (see LaunchOutput).
                    .redirectErrorStream(false)
                    // Flush output immediately so start-failure diagnostics show what the engine printed.
                    .also { it.environment()[UNBUFFERED_IO_ENV] = "YES" }
                    .start()
                    .also { engineProcess = it }
            }
        } catch (e: Exception) {
            val msg = "Failed to start engine process: ${e.message}"
            log(msg)
            return EngineStartFailure(message = msg, retryable = false, cause = e)
        }

        // Hook registered BEFORE waiting: a child that already exists must already be
        // protected from the app quitting.
        ensureShutdownHook()

        // From here on every exit path must be able to take the child back down — including
        // cancellation, which can land on any of these suspensions.
        recordLaunch(process, binary)

        // Each launch gets a fresh buffer, so a failure message never quotes an earlier launch's
        // output. It is published before the readers start writing into it.
        val output = LaunchOutput(LAUNCH_OUTPUT_CAPACITY)
        launchOutput = output
        // The previous launch's readers are cancelled before new ones are attached, so only one
        // reader pair is ever draining.
        stdoutReaderJob?.cancel()
        stderrReaderJob?.cancel()
        stdoutReaderJob = launchStreamReader(process, "stdout", output)
        stderrReaderJob = launchStreamReader(process, "stderr", output)

        // ANY escape from here must not leak the child it just launched.
        val failure = try {
            // Throwable is caught so that a cancellation during any wait still kills the child
            // before the exception is rethrown.
            awaitReadiness(process, output)
        } catch (e: Throwable) {
            abandonLaunch(process)
            throw e
        }
        if (failure != null) {
            abandonLaunch(process)
            return failure
        }

        // Set only after readiness, and the crash monitor starts after this. A death before this
        // line is therefore handled by awaitReadiness, not reported as a crash.
        isRunning = true
        startupTime = System.currentTimeMillis()
        // A new engine starts with a clean watchdog count.
        consecutiveHealthFailures = 0
        status = EngineStatus.Running
        log("Engine is running (pid ${process.pid()}, startup time: $startupTime)")

        startCrashMonitor(process)
        startWatchdog(process)

        return null
    }

    /**
     * Waits for the socket then for a healthy report, checking for the death of [process]
     * throughout. The cause of an early exit is in [output].
     *
     * @return `null` once the engine is running, or the reason it is not.
     */
    @Suppress("ReturnCount")
    private suspend fun awaitReadiness(process: Process, output: LaunchOutput): EngineStartFailure? {
        // Preflight deleted any socket file found at this path, so the file appearing is taken as
        // this child's doing.
        when (val socket = pollForSocket(File(socketPath), process)) {
            is Readiness.Exited -> return startupExitFailure(socket.exitCode, output)
            Readiness.Aborted -> return EngineStartFailure(
                message = "Engine start was cancelled",
                retryable = false,
            )
            Readiness.TimedOut -> {
                val msg = "Engine did not create socket at $socketPath within ${SOCKET_TIMEOUT_MS}ms"
                log(msg)
                // A timeout may be transient and is retryable. An engine that exited is not (see
                // startupExitFailure).
                return EngineStartFailure(message = msg, retryable = true)
            }
            Readiness.Ready -> log("Socket file appeared at $socketPath")
        }

        // The engine can still die while it initialises, leaving its socket file behind.
        when (val health = pollForHealth(process)) {
            is Readiness.Exited -> return startupExitFailure(health.exitCode, output)
            Readiness.Aborted -> return EngineStartFailure(
                message = "Engine start was cancelled",
                retryable = false,
            )
            Readiness.TimedOut -> {
                val msg = "Engine failed to start within ${STARTUP_HEALTH_TIMEOUT_MS / 1000}s"
                log(msg)
                return EngineStartFailure(message = msg, retryable = true)
            }
            // Health can be answered just before the engine dies. A dead child at this point is
            // reported as a startup exit, not as ready.
            Readiness.Ready -> if (!process.isAlive) {
                return startupExitFailure(process.exitValue(), output)
            }
        }
        return null
    }

    /**
     * Builds the failure for an engine that died while starting, quoting what it actually said.
     *
     * Such a failure is not retryable.
     */
    private suspend fun startupExitFailure(exitCode: Int, output: LaunchOutput): EngineStartFailure {
        // Let the readers flush the engine's last lines before they are quoted. Bounded.
        drainReaders()
        // Name whatever holds the port, in case that is why the engine exited.
        val holder = withContext(Dispatchers.IO) { describePortHolders() }
        // At most 5 lines, each cut to 160 characters.
        val lines = output.summaryLines(STATUS_OUTPUT_LINES, STATUS_LINE_MAX_CHARS)

        val message = buildString {
            append("Engine exited during startup with exit code $exitCode, before it became ready")
            // For example: "Engine exited during startup with exit code 1, before it became ready
            // — port 8089 is in use by … . Last output: a | b".
            holder?.let { append(" — port $httpPort is in use by $it") }
            append(
                if (lines.isEmpty()) {
                    ". It printed nothing"
                } else {
                    ". Last output: ${lines.joinToString(" | ")}"
                },
            )
        }
        log(message)
        return EngineStartFailure(message = message, retryable = false)
    }

    /**
     * Reverses [recordLaunch]: kills a child that never became ready, clears it, and removes
     * its PID-file entry.
     */
    private fun abandonLaunch(process: Process) {
        if (process.isAlive) {
            terminateChild(process, GRACEFUL_SHUTDOWN_TIMEOUT_MS)
        }
        // Identity check: a newer launch may already own engineProcess.
        if (engineProcess === process) engineProcess = null
        // Passes this child's pid, the same pid recordLaunch wrote.
        pidFile.deleteIfNames(process.pid())
        cleanupSocketIfStale()
        // Hold the hook only while a child is actually owned.
        if (engineProcess == null) removeShutdownHook()
    }

    /**
     * Writes [PID_FILE_NAME] for the child [start] just launched.
     *
     * Best-effort: losing the file keeps the engine running this session, it only weakens the
     * NEXT start's ability to tell who owns a socket.
     */
    private fun recordLaunch(process: Process, binary: ResolvedEngineBinary) {
        // Either start instant can be null when the platform does not report it.
        val record = EnginePidRecord(
            pid = process.pid(),
            binary = binary.path,
            startedAt = process.info().startInstant().orElse(null),
            socketPath = socketPath,
            httpPort = httpPort,
            ownerPid = EngineProcessInspector.currentPid,
            ownerStartedAt = ProcessHandle.current().info().startInstant().orElse(null),
        )
        try {
            pidFile.write(record)
            log("Recorded engine pid ${record.pid} in ${pidFile.file}")
        } catch (e: Exception) {
            log("Could not write PID file ${pidFile.file}: ${e.message}")
        }
    }

    /**
     * Clears anything that will stop the engine binding before spawning one.
     *
     * Three things are checked: the PID file, the port, and the socket path. An orphaned engine
     * of this user is reclaimed; an engine owned by a live app, or belonging to ANOTHER user,
     * is left running and the launch is refused.
     *
     * @return `null` when the endpoints are clear, or the reason to refuse.
     */
    private fun preflight(binary: ResolvedEngineBinary): EngineStartFailure? {
        val known = listOf(binary.file)

        // The checks run in this order and the first refusal stops preflight. The PID file is
        // checked first because it carries a recorded start instant that can prove identity; the
        // port and socket checks follow.
        reclaimFromPidFile(known)?.let { return it }
        clearPort(known)?.let { return it }
        clearSocket(known)?.let { return it }
        return null
    }

    /**
     * Stops the engine the PID file names when it is still running, is still the SAME
     * process, and is ours.
     *
     * Returns the failure to propagate when a launch must be refused, `null` to carry on —
     * either because the recorded engine was reclaimed, or because there is no live engine to
     * worry about. A malformed or contradicted file is DISCARDED, never allowed to block a
     * start: the port and socket are checked next.
     */
    private fun reclaimFromPidFile(known: List<File>): EngineStartFailure? {
        if (!pidFile.exists()) return null
        val record = pidFile.read() ?: run {
            log("Discarding malformed PID file ${pidFile.file}")
            pidFile.delete()
            return null
        }

        val handle = ProcessHandle.of(record.pid).orElse(null)?.takeIf { it.isAlive } ?: run {
            log("PID file names engine pid ${record.pid}, which is no longer running; removing the stale PID file")
            pidFile.delete()
            return null
        }

        val snapshot = EngineProcessInspector.snapshot(handle)
        // All three must hold. A matching start instant rules out a reused pid, the binary check
        // accepts the recorded binary as well as the current one, and the process must belong to
        // this user.
        val stillTheSameProcess = ProcessTree.startInstantsMatch(record.startedAt, snapshot.startInstant) &&
            EngineProcessInspector.isEngine(snapshot, known + File(record.binary)) &&
            EngineProcessInspector.isSameUser(snapshot)
        if (!stillTheSameProcess) {
            log(
                "PID file names pid ${record.pid}, but that pid is now ${snapshot.summary} " +
                    "(started ${snapshot.startInstant ?: "unknown"}), not the engine recorded at " +
                    "${record.startedAt} — leaving it alone and discarding the PID file",
            )
            pidFile.delete()
            return null
        }

        // Refusal needs both a live owner and an engine that is neither orphaned nor ours.
        if (!ownerIsGone(record) && !EngineProcessInspector.isOrphanOrOurs(snapshot)) {
            // An engine of a live app on another port and socket does not block this launch.
            if (record.httpPort != httpPort && record.socketPath != socketPath) {
                // Reached only when both the port and the socket differ. For example, a record for
                // port 8089 with socket A is left alone when this manager uses 8090 with socket B.
                // Sharing either one leads to the refusal below.
                log(
                    "PID file names ${snapshot.summary}, owned by a live app on another port/socket; " +
                        "leaving it running",
                )
                return null
            }
            val parent = snapshot.parentSummary?.let { ", started by $it" } ?: ""
            val msg =
                "Another running Seldaro AI owns the engine ${snapshot.summary} on port ${record.httpPort}$parent " +
                    "— it was left running; quit that app, then retry"
            return EngineStartFailure(message = msg, retryable = false)
        }

        val failure = reclaim(
            handle = handle,
            snapshot = snapshot,
            reason = "recorded in ${pidFile.file} by app pid ${record.ownerPid}",
        )
        if (failure != null) return failure
        // The PID file is deleted only after the reclaim succeeded. A refused reclaim leaves it in
        // place.
        pidFile.delete()
        return null
    }

    /**
     * Whether the app that wrote [record] has exited.
     *
     * Keyed on BOTH pid and start instant, because a reused pid proves no more than that
     * something else now has the number.
     */
    private fun ownerIsGone(record: EnginePidRecord): Boolean {
        // The record was written by this very app process, which is plainly alive.
        if (record.ownerPid == EngineProcessInspector.currentPid) return false

        // No live process holds the owner pid, so the owner is gone.
        val handle = ProcessHandle.of(record.ownerPid).orElse(null)?.takeIf { it.isAlive } ?: return true
        val startedAt = handle.info().startInstant().orElse(null)
        // When no owner start instant was recorded, a live process at that pid cannot be proven to
        // be someone else, so the owner is treated as alive.
        return record.ownerStartedAt != null &&
            !ProcessTree.startInstantsMatch(record.ownerStartedAt, startedAt)
    }

    /**
     * Frees [httpPort] when something already accepts connections on it.
     *
     * @return `null` when the port is clear, or the reason to refuse.
     */
    private fun clearPort(known: List<File>): EngineStartFailure? {
        if (!EngineEndpoints.tcpPortAcceptsConnections(httpPort)) return null

        log("Port $httpPort already accepts connections before launch; identifying its holder")
        // Reached only when something already accepts connections on the port; a free port never
        // triggers holder lookup.
        return clearEndpoint(
            endpoint = "Port $httpPort",
            ownerPids = endpointOwners.tcpListeners(httpPort),
            ignoreSelf = false,
            targetsEndpoint = { snapshot ->
                // An engine whose command line names another port is not this port's holder.
                // Without a visible command line the engine still counts.
                snapshot.arguments == null ||
                    (snapshot.argumentAfter("--http-port")?.toIntOrNull() ?: DEFAULT_HTTP_PORT) == httpPort
            },
            stillHeld = { EngineEndpoints.tcpPortAcceptsConnections(httpPort) },
            known = known,
        )
    }

    /** Frees [socketPath] when it is live, or removes it when nothing listens on it. */
    private fun clearSocket(known: List<File>): EngineStartFailure? {
        val socket = File(socketPath)
        if (!socket.exists()) return null

        // A socket file with no listener is removed without looking for a holder.
        if (!EngineEndpoints.unixSocketAcceptsConnections(socketPath)) {
            log("Removing stale socket file at $socketPath (nothing is listening on it)")
            socket.delete()
            return null
        }

        log("Engine socket $socketPath is live before launch; identifying its holder")
        clearEndpoint(
            endpoint = "Engine socket $socketPath",
            ownerPids = endpointOwners.unixSocketHolders(socketPath),
            // This process can itself be connected to the socket; it is not a holder to reclaim.
            ignoreSelf = true,
            targetsEndpoint = { snapshot ->
                // An engine whose command line names another socket is not this socket's holder.
                // Without a visible command line the engine still counts.
                snapshot.arguments == null ||
                    (snapshot.argumentAfter("--socket-path") ?: ENGINE_DEFAULT_SOCKET_PATH) == socketPath
            },
            stillHeld = { EngineEndpoints.unixSocketAcceptsConnections(socketPath) },
            known = known,
        )?.let { return it }

        // The engine being reclaimed is the one that created the file.
        if (socket.exists()) {
            // The reclaimed engine did not unlink its socket, so the file is removed before the
            // new engine binds.
            log("Removing socket file at $socketPath left by the reclaimed engine")
            socket.delete()
        }
        return null
    }

    /**
     * Stops every process holding [endpoint] that is an orphaned Seldaro AI engine of this user.
     *
     * Shared by the port and socket paths because they reach the same conclusion about what
     * to do: reclaim an orphan, refuse over another app's engine, and give up rather than
     * touch something unidentifiable.
     *
     * @param endpoint Human-readable name for the failure report ("Port 8089", the socket path).
     * @param ownerPids `null` when no tool can name the holders.
     * @param ignoreSelf Whether this app's own pid is excluded from the holders.
     * @param targetsEndpoint Whether an engine belongs to THIS endpoint; applied to the fallback
     *   list of live engines used when no holder could be named.
     * @param stillHeld Asked again after the signals are sent, to confirm the endpoint actually
     *   freed.
     * @return `null` when the endpoint is now free, or the reason to refuse.
     */
    @Suppress("LongParameterList", "ComplexMethod", "NestedBlockDepth")
    private fun clearEndpoint(
        endpoint: String,
        ownerPids: Set<Long>?,
        ignoreSelf: Boolean,
        targetsEndpoint: (EngineProcessSnapshot) -> Boolean,
        stillHeld: () -> Boolean,
        known: List<File>,
    ): EngineStartFailure? {
        // The engine this manager launched is never treated as a conflicting holder.
        val ours = engineProcess?.pid()
        // This manager's own child is always excluded. This app's pid is excluded only for the
        // socket; for the port it stays, so reasonNotToReclaim reports it.
        val candidates = (ownerPids ?: emptySet())
            .filter { pid -> (ours == null || pid != ours) && (!ignoreSelf || pid != EngineProcessInspector.currentPid) }

        // Pids that cannot be inspected drop out. The fallback applies only when none of the named
        // holders could be inspected, or when no tool named any.
        val owners = candidates.mapNotNull { pid ->
            EngineProcessInspector.snapshot(pid)
        }.ifEmpty {
            // No holder could be named: fall back to the live engines that target this endpoint.
            EngineProcessInspector.liveEngines(known).filter { targetsEndpoint(it) }
        }

        if (owners.isEmpty()) {
            // A null set means no tool could name holders. An empty or uninspectable set falls to
            // the second reason.
            val reason = if (ownerPids == null) {
                "this system offers no lsof or /proc to name it"
            } else {
                "it belongs to another user or exited while being inspected"
            }
            val msg = "$endpoint is in use by a process this app cannot identify ($reason) — nothing was stopped; free it, then retry"
            log(msg)
            return EngineStartFailure(message = msg, retryable = false)
        }

        // Checked for EVERY holder before signalling ANY, so a refusal leaves nothing stopped.
        for (owner in owners) {
            val reason = reasonNotToReclaim(owner, endpoint, known)
            if (reason != null) {
                log(reason)
                return EngineStartFailure(message = reason, retryable = false)
            }
        }

        // Revalidate each holder's identity before signalling it: its pid may have been reused.
        owners.forEach { owner ->
            val handle = ProcessHandle.of(owner.pid).orElse(null) ?: return@forEach
            // A holder whose pid changed identity is skipped rather than refused; awaitReleased
            // then decides whether the endpoint freed anyway.
            if (!ProcessTree.startInstantsMatch(owner.startInstant, handle.info().startInstant().orElse(null))) {
                log("pid ${owner.pid} is no longer the process that was inspected; not signalling it")
                return@forEach
            }

            val reclaimFailure = reclaim(
                handle = handle,
                snapshot = owner,
                reason = "held ${endpoint.replaceFirstChar { it.lowercase() }}",
            )
            if (reclaimFailure != null) return reclaimFailure
        }

        // Polls every 50 ms for up to 3000 ms, about 60 checks, before refusing.
        if (!awaitReleased(stillHeld)) {
            val msg = "$endpoint is still in use after reclaiming ${owners.joinToString { it.summary }} — free it, then retry"
            log(msg)
            return EngineStartFailure(message = msg, retryable = false)
        }
        return null
    }

    /** Whether an engine found holding this app's [endpoint] must NOT be reclaimed, and why. */
    private fun reasonNotToReclaim(
        owner: EngineProcessSnapshot,
        endpoint: String,
        known: List<File>,
    ): String? = when {
        owner.pid == EngineProcessInspector.currentPid ->
            "$endpoint is in use by this app itself (pid ${owner.pid}) — another service here " +
                "is configured for it; give the engine a different port"

        !EngineProcessInspector.isEngine(owner, known) ->
            "$endpoint is in use by ${owner.summary}, which is not a Seldaro AI engine, so it was left running " +
                "— quit it or free the port, then retry"

        !EngineProcessInspector.isSameUser(owner) ->
            "$endpoint is in use by ${owner.summary}, a Seldaro AI engine belonging to user " +
                "${owner.user ?: "unknown"}, so it was left running"

        !EngineProcessInspector.isOrphanOrOurs(owner) ->
            "$endpoint is in use by another Seldaro AI engine, ${owner.summary}, started by " +
                "${owner.parentSummary ?: "another process"} — it was left running; quit the app " +
                "that owns it (or stop that engine), then retry"

        else -> null
    }

    /** Signals [handle] and waits; a reclaimed engine is recorded in [reclaimed]. */
    @Suppress("ComplexMethod")
    private fun reclaim(
        handle: ProcessHandle,
        snapshot: EngineProcessSnapshot,
        reason: String,
    ): EngineStartFailure? {
        log(
            "Reclaiming orphaned engine ${snapshot.summary} (" +
                "$reason; parent ${snapshot.parentSummary ?: "gone"}; " +
                "started ${snapshot.startInstant ?: "unknown"}): sending SIGTERM",
        )
        val outcome = EngineProcessInspector.terminate(handle, graceMillis = RECLAIM_GRACE_MS)
        when (outcome) {
            TerminateOutcome.ALREADY_GONE ->
                log("Orphaned engine pid ${snapshot.pid} had already exited")
            TerminateOutcome.EXITED_ON_SIGTERM ->
                log("Reclaimed orphaned engine pid ${snapshot.pid}: it exited after SIGTERM")
            TerminateOutcome.KILLED ->
                log("Reclaimed orphaned engine pid ${snapshot.pid}: it ignored SIGTERM for " +
                    "${RECLAIM_GRACE_MS}ms and was stopped with SIGKILL")
            TerminateOutcome.SURVIVED -> {
                val msg = "Could not stop orphaned engine ${snapshot.summary}: it survived SIGKILL"
                log(msg)
                return EngineStartFailure(message = msg, retryable = false)
            }
        }

        // ALREADY_GONE is recorded too, so every endpoint holder this manager acted on appears in
        // reclaimedEngines.
        synchronized(reclaimed) { reclaimed += ReclaimedEngine(snapshot.pid, snapshot.command, reason, outcome) }
        return null
    }

    /** Waits for a freed endpoint to actually refuse connections. */
    private fun awaitReleased(stillHeld: () -> Boolean): Boolean {
        // Blocks with Thread.sleep; it runs inside preflight on Dispatchers.IO.
        val deadline = System.currentTimeMillis() + ENDPOINT_RELEASE_TIMEOUT_MS
        while (stillHeld()) {
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(ENDPOINT_RELEASE_POLL_MS)
        }
        return true
    }

    /** Names whatever holds [httpPort], for one diagnostic line; `null` when the port is free or unattributed. */
    private fun describePortHolders(): String? {
        // Returns null both for a free port and for holders no tool can name (an empty or null
        // set).
        if (!EngineEndpoints.tcpPortAcceptsConnections(httpPort)) return null

        return endpointOwners.tcpListeners(httpPort)?.takeIf { it.isNotEmpty() }?.joinToString { pid ->
            EngineProcessInspector.snapshot(pid)?.summary ?: "pid $pid"
        }
    }

    /** Removes the socket file if no process is listening on it (stale from a previous crash). */
    private fun cleanupSocketIfStale() {
        val socket = File(socketPath)
        if (!socket.exists()) return

        // A live listener may be an engine this manager does not know about; deleting the path
        // behind it would strand it.
        if (EngineEndpoints.unixSocketAcceptsConnections(socketPath)) {
            log("Leaving socket file at $socketPath in place: a live process is listening on it")
            return
        }

        if (socket.delete()) {
            log("Cleaned up socket file at $socketPath")
        }
    }

    /**
     * Stops the engine process gracefully (SIGTERM, then SIGKILL after a timeout),
     * cleans up stale socket files, and marks the engine as not running.
     */
    suspend fun stop() {
        // Set WITHOUT the lifecycle mutex on purpose: a deliberate stop must reach the
        // auto-restart loop, which may be holding it.
        stopRequested = true
        // A restart already queued must not wait out its backoff first.
        restartJob?.cancel()

        lifecycleMutex.withLock {
            stopInternal()
        }
    }

    /** The stop body, run with [lifecycleMutex] held. */
    private fun stopInternal() {
        // From here on this manager must not treat the engine's exit as a crash.
        isRunning = false

        // The monitors and any queued restart are cancelled before the kill, so the exit is not
        // mistaken for a crash.
        crashMonitorJob?.cancel()
        crashMonitorJob = null
        watchdogJob?.cancel()
        watchdogJob = null
        // A restart queued against the engine being stopped must not fire later and relaunch it.
        restartJob?.cancel()
        restartJob = null

        val process = engineProcess
        if (process == null) {
            log("No engine process to stop")
            // Nothing owns a child now, so the hook has nothing to reap.
            removeShutdownHook()
            markStopped()
            return
        }
        log("Stopping engine process (pid ${process.pid()})...")

        // null when the engine survived SIGKILL; it is still cleared below.
        val exitCode = terminateChild(process, GRACEFUL_SHUTDOWN_TIMEOUT_MS)
        log("Engine process stopped (exit code: $exitCode)")

        // The readers are cancelled only after the child is reaped, so its last output can still
        // be read during the grace period.
        stdoutReaderJob?.cancel()
        stderrReaderJob?.cancel()

        pidFile.deleteIfNames(process.pid())

        cleanupSocketIfStale()

        engineProcess = null
        // With the child gone there is nothing here for the hook to reap.
        removeShutdownHook()
        markStopped()
    }

    /**
     * Stops the engine when the app is exiting.
     *
     * Runs from a JVM shutdown hook on the exiting thread, so it must not suspend, and it leaves
     * the status untouched: nothing exists afterwards to observe it.
     */
    internal fun shutdownNow() {
        // Before anything else: these stop the crash monitor and the auto-restart loop from
        // relaunching the engine into a shutting-down app.
        shuttingDown = true
        // stopRequested is set as well, so `aborting` is true and any startup poll in progress
        // returns Aborted.
        stopRequested = true
        isRunning = false

        // Read under the launch lock, so a launch in progress either completes first or never starts.
        val process = synchronized(launchLock) { engineProcess } ?: return
        // The 2 s grace is shorter than the usual 3 s because the app is exiting. terminateChild
        // may still wait up to 3 s more after SIGKILL.
        if (process.isAlive) {
            log("App is exiting: stopping engine pid ${process.pid()}")
            val exitCode = terminateChild(process, SHUTDOWN_HOOK_GRACE_MS)
            log("Engine pid ${process.pid()} stopped at app exit (exit code: $exitCode)")
        }

        // Runs even when the child had already died, so the file and socket are tidied at exit.
        pidFile.deleteIfNames(process.pid())
        cleanupSocketIfStale()
    }

    /** The shutdown hook is registered as long as a CHILD is owned to reap. */
    private fun ensureShutdownHook() {
        synchronized(hookLock) {
            if (hookRegistered) return
            try {
                Runtime.getRuntime().addShutdownHook(shutdownHook)
                // Set only after a successful add, so a refusal during JVM shutdown leaves the
                // flag false.
                hookRegistered = true
            } catch (_: IllegalStateException) {
                // The JVM is already shutting down: no hook can be registered.
            } catch (_: IllegalArgumentException) {
                // Already registered: treated as present.
                hookRegistered = true
            }
        }
    }

    /** Takes the hook away once nothing is left for it to reap. */
    private fun removeShutdownHook() {
        synchronized(hookLock) {
            if (!hookRegistered) return
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook)
            } catch (_: IllegalStateException) {
                // Shutdown in progress: the hook runs rather than being removed.
            }
            // Cleared even when removal was refused during shutdown.
            hookRegistered = false
        }
    }

    /**
     * Terminates a launched engine.
     *
     * SIGTERM first, so the engine can flush and clean up, and SIGKILL only when it has
     * ignored that for [graceMillis]. A `graceMillis` of zero kills immediately.
     *
     * @param graceMillis How long to wait after SIGTERM before escalating.
     * @return The engine's exit code when it was reaped, or `null` when it could not be
     *   stopped at all.
     */
    @Suppress("ReturnCount")
    private fun terminateChild(process: Process, graceMillis: Long): Int? {
        // Already dead, so exitValue() cannot throw here.
        if (!process.isAlive) return process.exitValue()

        // An interrupted caller keeps its interrupt flag.
        val exited = graceMillis > 0 && try {
            process.destroy()
            process.waitFor(graceMillis, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }

        if (!exited) {
            // At a grace of zero no SIGTERM was sent, so there is nothing to report as ignored.
            if (graceMillis > 0) {
                log("Engine (pid ${process.pid()}) did not exit ${graceMillis}ms after SIGTERM; sending SIGKILL")
            }
            process.destroyForcibly()
            try {
                // Bounded: a process that survives SIGKILL must not park shutdown here indefinitely.
                process.waitFor(GRACEFUL_SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        // A process that outlived even SIGKILL reports null, because exitValue() throws on a live
        // process.
        return if (process.isAlive) null else process.exitValue()
    }

    /** Stops the current engine and starts a fresh one. */
    suspend fun restart() {
        log("Restarting engine...")
        // stop() sets stopRequested, and start() clears it again.
        stop()
        start()
    }

    /** Starts the engine unless it is already running, stopping a dead process first. */
    suspend fun ensureRunning() {
        val proc = engineProcess
        if (isRunning && proc != null && proc.isAlive) {
            return
        }

        if (proc != null && !proc.isAlive) {
            log("Engine process died unexpectedly; restarting")
            // stop() takes the mutex and sets stopRequested; start() below resets it.
            stop()
        }

        // Not guarded by the check above under a lock; startLocked repeats the running check under
        // the mutex.
        start()
    }

    /**
     * Returns the last [lines] entries from the engine log file, or the whole
     * file if it has fewer lines. Returns an empty list when the log file does
     * not exist or is empty.
     */
    fun tailLog(lines: Int = 50): List<String> {
        val file = logFile
        if (!file.exists()) return emptyList()
        return try {
            tailFileLines(file, lines)
        } catch (e: Exception) {
            listOf("[Error reading log: ${e.message}]")
        }
    }

    /**
     * Resolves the engine binary to use, in priority order:
     * 1. A copy bundled with the app ([bundledBinaryCandidates]).
     * 2. An explicitly configured [engineBinaryPath].
     * 3. The [binarySearchPaths] in order (by default `~/.seldaro-ai/bin/`, `/usr/local/bin`,
     *    then every `PATH` directory).
     *
     * Each resolved file is `canExecute()`-checked. The provenance ([EngineBinarySource]) is
     * returned so the UI can distinguish a bundled binary from an override.
     */
    internal fun resolveBinary(): ResolvedEngineBinary? {
        // Priority 1: the copy bundled with this version of the app.
        for (candidate in bundledBinaryCandidates) {
            if (candidate.isFile && candidate.canExecute()) {
                log("Found bundled engine at ${candidate.absolutePath}")
                return ResolvedEngineBinary.of(candidate, EngineBinarySource.BUNDLED, appBuiltAt)
            }
        }
        if (bundledBinaryCandidates.isNotEmpty()) {
            log("No engine bundled with the app (looked in ${bundledBinaryCandidates.joinToString { it.path }})")
        }

        // Priority 2: explicitly configured path.
        if (engineBinaryPath != null) {
            val file = File(engineBinaryPath)
            if (file.exists() && file.canExecute()) {
                return ResolvedEngineBinary.of(file, EngineBinarySource.EXPLICIT, appBuiltAt)
            }
            log(
                "Explicit binary path $engineBinaryPath not found or not executable; continuing search",
            )
        }

        // Priority 3: the search paths.
        for (dir in binarySearchPaths) {
            val candidate = File(dir, BINARY_NAME)
            if (candidate.exists() && candidate.canExecute()) {
                return ResolvedEngineBinary.of(candidate, EngineBinarySource.SEARCH_PATH, appBuiltAt)
            }
        }

        return null
    }

    /**
     * What a startup poll learned about the child.
     *
     * [Exited] is reported the instant the process is seen dead, instead of polling on to a
     * 30-second timeout that would then wrongly describe a fast crash as slow to start.
     */
    private sealed interface Readiness {
        data object Ready : Readiness

        data object TimedOut : Readiness

        data class Exited(val exitCode: Int) : Readiness

        /** A stop or app exit began mid-wait; no further attempt should be made. */
        data object Aborted : Readiness
    }

    /**
     * Polls for the socket file to appear on disk, up to [SOCKET_TIMEOUT_MS].
     *
     * Returns as soon as [process] is observed dead rather than waiting out the poll timeout.
     */
    private suspend fun pollForSocket(socketFile: File, process: Process): Readiness {
        // About 300 polls at 100 ms before the 30 s timeout. Death is checked before the socket
        // file, so a crash is reported even if the file is present.
        val deadline = System.currentTimeMillis() + SOCKET_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive) {
                log("Engine process exited during startup (exit code: ${process.exitValue()})")
                return Readiness.Exited(process.exitValue())
            }
            if (socketFile.exists()) {
                return Readiness.Ready
            }
            // Aborting is checked after the success checks, so a socket that appeared on the same
            // pass still counts as ready.
            if (aborting) {
                return Readiness.Aborted
            }
            delay(SOCKET_POLL_INTERVAL_MS)
        }
        // A child that died between the loop's last check and the deadline is a death, not a hang.
        return if (process.isAlive) Readiness.TimedOut else Readiness.Exited(process.exitValue())
    }

    /**
     * Polls engine health until it reports ready or [process] exits. Up to [STARTUP_HEALTH_TIMEOUT_MS].
     *
     * Returns as soon as [process] is observed dead rather than waiting out the poll timeout.
     */
    private suspend fun pollForHealth(process: Process): Readiness {
        // About 60 health polls at 500 ms within 30 s.
        val deadline = System.currentTimeMillis() + STARTUP_HEALTH_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive) {
                log("Engine process exited during startup health poll (exit code: ${process.exitValue()})")
                return Readiness.Exited(process.exitValue())
            }
            val available = try {
                // An exception counts as not yet available, so a refused connection during startup
                // just polls again.
                engineClient.isAvailable()
            } catch (e: Exception) {
                log("Startup health poll threw: ${e.message}")
                false
            }
            if (available) {
                return Readiness.Ready
            }
            if (aborting) {
                return Readiness.Aborted
            }
            delay(STARTUP_HEALTH_POLL_MS)
        }
        return if (process.isAlive) Readiness.TimedOut else Readiness.Exited(process.exitValue())
    }

    /**
     * Starts a background coroutine that blocks on [Process.waitFor]. When the process
     * exits while [isRunning] is still `true`, clears [engineProcess] / [startupTime],
     * logs the crash, transitions to [EngineStatus.Error], and schedules an auto-restart.
     */
    private fun startCrashMonitor(process: Process) {
        // Any previous monitor is cancelled so only one waits on a process at a time.
        crashMonitorJob?.cancel()
        crashMonitorJob = scope.launch {
            // Interruptible, so cancelling the monitor does not leave it parked in waitFor().
            val exitCode = try {
                // Cancelling the monitor interrupts waitFor(), and the interruption surfaces as a
                // CancellationException. That exception is caught so a deliberate cancel ends the
                // monitor quietly.
                runInterruptible { process.waitFor() }
            } catch (e: CancellationException) {
                return@launch
            }

            // Only react if the process is still supposed to be running and this
            // is still the active process (it may have been replaced by a restart).
            if (!isRunning || engineProcess !== process || aborting) return@launch

            // Uptime is measured before draining and before waiting for the mutex, so neither wait
            // inflates it. A missing startupTime counts as 0, which is never a stable run.
            val uptimeMs = startupTime?.let { System.currentTimeMillis() - it } ?: 0L
            // Let the readers flush the engine's last output before it is quoted. Bounded, and
            // outside lifecycleMutex.
            drainReaders()
            val handled = lifecycleMutex.withLock {
                // Checked again under the mutex, because a stop or the watchdog may have taken
                // this process away during the drain or while this coroutine waited for the lock.
                if (!isRunning || engineProcess !== process) return@withLock false

                val lastOutput = launchOutput.summaryLines(STATUS_OUTPUT_LINES, STATUS_LINE_MAX_CHARS)
                val message = buildString {
                    append("Engine exited unexpectedly with exit code $exitCode after ${uptimeMs / 1000}s")
                    if (lastOutput.isNotEmpty()) append(". Last output: ${lastOutput.joinToString(" | ")}")
                }
                log(message)
                isRunning = false
                engineProcess = null
                startupTime = null
                status = EngineStatus.Error(message)

                watchdogJob?.cancel()
                watchdogJob = null

                // The engine is gone, and with it the only entry naming what to clean up.
                pidFile.deleteIfNames(process.pid())

                // The dead engine could not unlink its own socket.
                cleanupSocketIfStale()

                // Only reset attempts on stable runs to avoid resetting on
                // rapid-fire crash loops.
                if (uptimeMs >= STABLE_UPTIME_MS) {
                    // Only a run of at least 60 s earns a fresh budget of five attempts. An engine
                    // that crashes after 10 s each time keeps its count and reaches Failed.
                    restartAttempts = 0
                }
                true
            }
            if (handled) {
                // Scheduled after the mutex is released; the restart loop takes lifecycleMutex
                // itself for each attempt.
                scheduleAutoRestart()
            }
        }
    }

    /**
     * Starts a health watchdog that polls [EngineClient.isAvailable] every
     * [WATCHDOG_POLL_INTERVAL_MS] while the engine appears running.
     * Three consecutive failures mark the engine as crashed and trigger recovery.
     */
    private fun startWatchdog(process: Process) {
        // Any previous watchdog is cancelled so only one polls at a time.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isRunning && engineProcess === process) {
                delay(WATCHDOG_POLL_INTERVAL_MS)

                // Checked again after the 5 s sleep, because a stop, crash or restart during it
                // may have replaced or cleared the process.
                if (!isRunning || engineProcess !== process) return@launch

                val healthy = try {
                    engineClient.isAvailable()
                } catch (e: Exception) {
                    log("Watchdog health check threw: ${e.message}")
                    false
                }

                if (healthy) {
                    if (consecutiveHealthFailures > 0) {
                        log("Watchdog: engine recovered (was at $consecutiveHealthFailures consecutive failures)")
                    }
                    consecutiveHealthFailures = 0
                    continue
                }

                // Failures only add up across consecutive polls; any healthy poll resets the
                // count. With polls 5 s apart, three failures mean about 15 s of unresponsiveness.
                consecutiveHealthFailures++
                log("Watchdog: health check failed ($consecutiveHealthFailures/${WATCHDOG_FAILURE_THRESHOLD} consecutive failures)")

                if (consecutiveHealthFailures >= WATCHDOG_FAILURE_THRESHOLD) {
                    log("Watchdog: engine considered crashed after $WATCHDOG_FAILURE_THRESHOLD consecutive failures — triggering restart")
                    // Reset before taking the lock, so the next engine's watchdog starts counting
                    // from zero whether or not this one is handled.
                    consecutiveHealthFailures = 0

                    val handled = lifecycleMutex.withLock {
                        if (!isRunning || engineProcess !== process) return@withLock false

                        // isRunning is cleared and the crash monitor cancelled before the kill.
                        // Otherwise the monitor would see the exit as a crash and start a second
                        // restart chain beside this one.
                        isRunning = false
                        crashMonitorJob?.cancel()
                        crashMonitorJob = null

                        status = EngineStatus.Error("Engine unresponsive — watchdog triggered restart")
                        // A grace of zero sends SIGKILL straight away. An engine that has failed
                        // three health checks gets no SIGTERM window.
                        terminateChild(process, graceMillis = 0L)
                        engineProcess = null
                        startupTime = null
                        pidFile.deleteIfNames(process.pid())
                        cleanupSocketIfStale()
                        true
                    }
                    if (handled) {
                        scheduleAutoRestart()
                    }
                    return@launch
                }
            }
        }
    }

    /**
     * Schedules an automatic restart attempt with exponential back-off
     * (1s, 2s, 4s, 8s, 16s). After [MAX_RESTART_ATTEMPTS] failures
     * transitions to [EngineStatus.Failed].
     */
    private fun scheduleAutoRestart() {
        // A stop or app exit is in progress: no relaunch.
        if (aborting) return

        // Single restart monitor: a second engine death must not spawn a second restart chain.
        restartJob?.cancel()
        // The new chain replaces the previous one, which was cancelled above.
        restartJob = scope.launch {
            attemptAutoRestart()
        }
    }

    /** The restart loop run by [scheduleAutoRestart]. */
    private suspend fun attemptAutoRestart() {
        var lastFailure: EngineStartFailure? = null
        while (true) {
            // Checked at the top of each pass, so the fifth failed retryable attempt is reported
            // here on the next pass and quotes that attempt's message.
            if (restartAttempts >= MAX_RESTART_ATTEMPTS) {
                val last = lastFailure
                val msg = if (last != null) {
                    "Engine failed to restart after $MAX_RESTART_ATTEMPTS attempts: ${last.message}"
                } else {
                    "Engine failed to restart after $MAX_RESTART_ATTEMPTS attempts"
                }
                log(msg)
                status = EngineStatus.Failed(msg)
                return
            }

            // The delay doubles from 1000 ms. Attempt 1 waits 1000 ms, attempt 2 waits 2000 ms,
            // and so on up to attempt 5 at 16000 ms, so all five retries together take about 31 s
            // of backoff. The delay is computed before the increment, so the shift amount is never
            // more than 4.
            val backoffMs = (1L shl restartAttempts) * 1000L
            restartAttempts++
            log("Auto-restart attempt $restartAttempts/$MAX_RESTART_ATTEMPTS after ${backoffMs}ms backoff")
            delay(backoffMs)

            val failure = lifecycleMutex.withLock {
                // This `return` leaves attemptAutoRestart itself, not just the lock block, and
                // withLock still releases the mutex on the way out. A stop or app exit that begins
                // during the backoff therefore ends the loop with the status untouched.
                if (aborting) return

                // Another caller already started the engine: that counts as success.
                val current = engineProcess
                val alreadyRunning = isRunning && current != null && current.isAlive
                // A live, running engine counts as success, so the null result ends the loop as if
                // this attempt had started it.
                if (alreadyRunning) return@withLock null

                startLocked()
            }

            if (failure == null) {
                log("Auto-restart succeeded on attempt $restartAttempts")
                return
            }

            lastFailure = failure
            log("Auto-restart attempt $restartAttempts failed: ${failure.message}")
            if (!failure.retryable) {
                // This failure would repeat on every attempt; stop retrying.
                val msg = "${failure.message} — not retrying automatically, because it would fail the same way again"
                log(msg)
                status = EngineStatus.Failed(msg)
                return
            }
            status = EngineStatus.Error(
                "${failure.message} (restart attempt $restartAttempts/$MAX_RESTART_ATTEMPTS)",
            )
        }
    }

    /**
     * Resets in-memory state to represent a stopped engine.
     *
     * Called at the end of [stopInternal].
     */
    private fun markStopped() {
        isRunning = false
        startupTime = null
        status = EngineStatus.Stopped
    }

    /**
     * Appends a timestamped log line to both stdout and the engine log file.
     * Creates the log directory if needed.
     */
    internal fun log(message: String) {
        val line = "[${Instant.now().toString()}] [EngineProcessManager] $message"
        println(line)
        try {
            // The directory is recreated on every write, in case it was removed while the app ran.
            logDir.mkdirs()
            // Rotate at write time: the log is appended to for the whole life of the app.
            rotateLogIfNeeded()
            logFile.appendText(line + "\n")
        } catch (e: Exception) {
            // Silently ignore log file write failures — the message was already printed.
        }
    }

    /**
     * Rotates the log once it passes [MAX_LOG_FILE_BYTES], shifting the generations
     * `.1` -> `.2` -> `.3` (oldest falls off the end).
     */
    private fun rotateLogIfNeeded() {
        val file = logFile
        if (!file.exists()) return

        val size = file.length()
        // Rotation happens only once the log is above 8 MiB (8,388,608 bytes).
        if (size <= MAX_LOG_FILE_BYTES) return
        // A log far over the limit is deleted rather than kept as a generation.
        if (size > MAX_LOG_FILE_BYTES * LEGACY_BLOAT_MULTIPLIER) {
            // Above 32 MiB (4 × 8 MiB) the log is deleted with no generation kept.
            file.delete()
            return
        }

        // Oldest first: renaming over a file that still exists would silently drop it.
        File(logDir, "$LOG_FILE_NAME.$MAX_ROTATED_GENERATIONS").delete()
        // Runs 2 then 1: .2 moves to .3, then .1 to .2, and finally the live log becomes .1.
        for (generation in (MAX_ROTATED_GENERATIONS - 1) downTo 1) {
            val source = File(logDir, "$LOG_FILE_NAME.$generation")
            if (source.exists()) {
                source.renameTo(File(logDir, "$LOG_FILE_NAME.${generation + 1}"))
            }
        }
        file.renameTo(File(logDir, "$LOG_FILE_NAME.1"))
    }

    /**
     * Reads the last [count] lines from [file] using [RandomAccessFile],
     * avoiding loading the entire file into memory.
     */
    @Suppress("NestedBlockDepth")
    private fun tailFileLines(file: File, count: Int): List<String> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            val lines = mutableListOf<String>()
            val builder = StringBuilder()
            var filePointer = length - 1
            // Skip trailing newline at the end of file
            if (filePointer >= 0) {
                raf.seek(filePointer)
                val c = raf.readByte().toInt().toChar()
                // A trailing newline is skipped so the last line does not come back empty.
                if (c == '\n') filePointer--
            }
            while (filePointer >= 0 && lines.size < count) {
                raf.seek(filePointer)
                val c = raf.readByte().toInt().toChar()
                if (c == '\n') {
                    // Bytes are read backwards, so each line is reversed once complete.
                    lines.add(builder.reverse().toString())
                    builder.clear()
                } else {
                    builder.append(c)
                }
                filePointer--
            }
            // The first line of the file has no newline before it and is added here. For example,
            // "a\nb\n" with count 2 gives ["a", "b"], and with count 1 gives ["b"].
            if (builder.isNotEmpty() && lines.size < count) {
                lines.add(builder.reverse().toString())
            }
            // Lines were collected newest first; reversing restores file order.
            lines.reverse()
            return lines
        }
    }
}
