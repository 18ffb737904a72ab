/*
 * Launches an external engine executable as a child process and waits until it has created its
 * socket file and passes a health check. Once it is running, two background jobs watch it: a crash
 * monitor that blocks until the process exits, and a watchdog that polls health every few seconds.
 * Either one tears the process down and hands off to a backoff loop that calls start() again.
 * Lifecycle state (isRunning, engineProcess, startupTime, status) is shared between callers and
 * these jobs, and each status assignment is pushed to registered listeners. The child's output and
 * the manager's own messages go to a bounded in-memory buffer and a size-rotated log file.
 */
package com.seldaro.ai.engine

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every default is computed when the object is built, so defaultSocketPath() may create a
 * directory at construction time on macOS.
 */
class EngineProcessManager(
    private val engineBinaryPath: String? = null,
    private val socketPath: String = defaultSocketPath(),
    private val modelDirectory: String? = null,
    private val httpPort: Int = DEFAULT_HTTP_PORT,
    private val binarySearchPaths: List<String> = defaultBinarySearchPaths(),
    private val logDir: File = defaultLogDir()
) {
    /**
     * The active log file. Older generations sit next to it as engine.log.1 to engine.log.3.
     */
    private val logFile = File(logDir, LOG_FILE_NAME)

    /**
     * Set true only after start() has seen both the socket and a passing health check. It is
     * cleared before any deliberate kill, so the crash monitor can tell a stop from a crash.
     */
    @Volatile
    var isRunning: Boolean = false
        private set

    @Volatile
    var engineProcess: Process? = null
        private set

    /**
     * Wall-clock milliseconds of the last successful start, reset to null whenever the engine
     * stops or is torn down.
     */
    @Volatile
    var startupTime: Long? = null
        private set

    @Volatile
    var status: EngineStatus = EngineStatus.Stopped
        /**
         * Listeners run synchronously on whichever thread assigns the status, including the crash
         * monitor and watchdog coroutines. They are called again even when the new value equals
         * the old one.
         */
        private set(value) {
            field = value
            notifyStatusListeners(value)
        }

    /**
     * All background jobs (stream readers, crash monitor, watchdog) run in this scope on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Serialises start() and stop() so that two lifecycle changes never interleave. The background
     * jobs write lifecycle state without taking it.
     */
    private val lifecycleMutex = Mutex()
    private var crashMonitorJob: Job? = null
    private var watchdogJob: Job? = null
    private var stdoutReaderJob: Job? = null
    private var stderrReaderJob: Job? = null
    /**
     * Counts auto-restart tries since the last successful start. start() resets it to 0, and
     * attemptAutoRestart uses it to pick the backoff delay.
     */
    private var restartAttempts = 0
    /**
     * Watchdog misses in a row; any successful health check sets it back to 0.
     */
    private var consecutiveHealthFailures = 0

    /**
     * Holds at most PROCESS_LOG_CAPACITY tagged output lines, oldest first. It is guarded by
     * synchronizing on the deque itself.
     */
    private val processLogs = ArrayDeque<String>(PROCESS_LOG_CAPACITY)
    private val processLogsMutex = Mutex()

    private val statusListeners = CopyOnWriteArrayList<(EngineStatus) -> Unit>()

    fun addStatusListener(listener: (EngineStatus) -> Unit) {
        statusListeners.add(listener)
    }

    fun removeStatusListener(listener: (EngineStatus) -> Unit) {
        statusListeners.remove(listener)
    }

    /**
     * A throwing listener is logged and skipped, so the remaining listeners still run and the
     * caller that set the status is never interrupted.
     */
    private fun notifyStatusListeners(newStatus: EngineStatus) {
        for (listener in statusListeners) {
            try {
                listener(newStatus)
            } catch (e: Exception) {
                log("Status listener threw an exception: ${e.message}")
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate it while the readers keep appending.
     */
    fun getProcessLogs(): List<String> {
        return synchronized(processLogs) { processLogs.toList() }
    }

    /**
     * Ring-buffer behaviour: with capacity 100, the 101st line evicts the first before it is
     * appended.
     */
    private fun appendProcessLog(line: String) {
        synchronized(processLogs) {
            if (processLogs.size >= PROCESS_LOG_CAPACITY) {
                processLogs.removeFirst()
            }
            processLogs.addLast(line)
        }
    }

    /**
     * Any streamName other than "stdout" selects stderr. The name is also used as the tag in each
     * copied line.
     */
    private fun launchStreamReader(process: Process, streamName: String): Job {
        val stream = if (streamName == "stdout") process.inputStream else process.errorStream
        return scope.launch(Dispatchers.IO) {
            try {
                // The loop ends when readLine returns null at end of stream, normally when the
                // process exits. Read errors end the job silently.
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    var line: String? = reader.readLine()
                    while (line != null) {
                        val tagged = "[EngineProcess][$streamName] $line"
                        log(tagged)
                        appendProcessLog(tagged)
                        line = reader.readLine()
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    suspend fun start() {
        lifecycleMutex.withLock {
            // A running flag alone is not enough: the process must also still be alive, or the
            // start goes ahead.
            if (isRunning && engineProcess?.isAlive == true) {
                log("Engine already running (pid unknown) -- skipping start")
                return
            }
            status = EngineStatus.Starting

            log("Starting engine process...")

            // Each failure path below sets an Error status before throwing, so listeners see why
            // the start was refused.
            val binaryPath = resolveBinaryPath()
                ?: run {
                    val msg = "Cannot find seldaro-ai-engine binary. " +
                        "Searched: app bundle resources, explicit path, ~/.seldaro-ai/bin, /usr/local/bin, PATH"
                    status = EngineStatus.Error(msg)
                    throw EngineException(msg)
                }

            val binaryFile = File(binaryPath)
            if (!binaryFile.exists()) {
                val msg = "Engine binary not found at $binaryPath"
                status = EngineStatus.Error(msg)
                throw EngineException(msg)
            }
            if (!binaryFile.canExecute()) {
                val msg = "Engine binary at $binaryPath is not executable"
                status = EngineStatus.Error(msg)
                throw EngineException(msg)
            }

            log("Resolved binary: $binaryPath")

            // A leftover socket would make pollForSocket succeed at once, before the new process
            // has created its own.
            val socketFile = File(socketPath)
            if (socketFile.exists()) {
                log("Removing stale socket file at $socketPath")
                socketFile.delete()
            }

            // The command is the binary followed by --socket-path and, only when a model directory
            // was given, --model-dir.
            val command = mutableListOf(binaryPath, "--socket-path", socketPath)
            if (modelDirectory != null) {
                command.addAll(listOf("--model-dir", modelDirectory))
            }

            logDir.mkdirs()
            // Keeping stderr separate lets each stream get its own reader and its own tag.
            val processBuilder = ProcessBuilder(command).apply {
                redirectErrorStream(false)
            }

            log("Launching: ${command.joinToString(" ")}")

            val process: Process = try {
                processBuilder.start()
            } catch (e: Exception) {
                val msg = "Failed to start engine process: ${e.message}"
                status = EngineStatus.Error(msg)
                log(msg)
                throw EngineException(msg, e)
            }

            engineProcess = process

            // Start stream readers
            stdoutReaderJob?.cancel()
            // Readers from an earlier launch are cancelled before new ones are attached to this
            // process.
            stderrReaderJob?.cancel()
            stdoutReaderJob = launchStreamReader(process, "stdout")
            stderrReaderJob = launchStreamReader(process, "stderr")

            // This waits up to 30 s in 100 ms steps and returns early if the process dies. On
            // failure the process is killed and the status stays Error.
            val socketAppeared = pollForSocket(socketFile)
            if (!socketAppeared) {
                val msg = "Engine did not create socket at $socketPath within ${SOCKET_TIMEOUT_MS}ms"
                status = EngineStatus.Error(msg)
                destroyProcessForcibly(process)
                engineProcess = null
                log(msg)
                throw EngineException(msg)
            }

            log("Socket file appeared at $socketPath")

            // This waits up to another 30 s in 500 ms steps. A timeout here sets Failed rather
            // than Error, so a slow start can take about a minute before this step gives up.
            val healthy = pollForHealth()
            if (!healthy) {
                val msg = "Engine failed to start within 30s"
                status = EngineStatus.Failed(msg)
                destroyProcessForcibly(process)
                engineProcess = null
                log(msg)
                throw EngineException(msg)
            }

            // Order matters: isRunning must be true before the monitors start, because both of
            // them exit at once when it is false.
            isRunning = true
            startupTime = System.currentTimeMillis()
            restartAttempts = 0
            consecutiveHealthFailures = 0
            status = EngineStatus.Running

            log("Engine is running (startup time: $startupTime)")

            startCrashMonitor()
            startWatchdog()
        }
    }

    /**
     * Holds the lifecycle lock so a stop cannot overlap a start in progress.
     */
    suspend fun stop() {
        lifecycleMutex.withLock {
            stopInternal()
        }
    }

    /**
     * The monitor jobs are cancelled first, and isRunning is cleared before destroy. A crash
     * monitor still blocked in waitFor therefore sees isRunning false after the exit and does not
     * schedule a restart.
     */
    private suspend fun stopInternal() {
        crashMonitorJob?.cancel()
        crashMonitorJob = null
        watchdogJob?.cancel()
        watchdogJob = null

        val process = engineProcess
        if (process == null) {
            log("No engine process to stop")
            markStopped()
            return
        }

        log("Stopping engine process...")
        isRunning = false
        process.destroy()

        // destroy() asks for a normal termination. After 3 s without an exit, destroyForcibly() is
        // used, and the second waitFor blocks until the process is gone.
        val exited = process.waitFor(GRACEFUL_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!exited) {
            log("Engine did not exit gracefully after ${GRACEFUL_SHUTDOWN_TIMEOUT_SECONDS}s; sending SIGKILL")
            process.destroyForcibly()
            process.waitFor()
        }

        log("Engine process stopped (exit code: ${process.exitValue()})")

        stdoutReaderJob?.cancel()
        stderrReaderJob?.cancel()

        // The socket file is removed after the exit so the next start does not treat it as a fresh
        // socket.
        val socketFile = File(socketPath)
        if (socketFile.exists()) {
            socketFile.delete()
            log("Cleaned up socket file at $socketPath")
        }

        engineProcess = null
        markStopped()
    }

    /**
     * stop() and start() each take the lock separately, so another lifecycle call can run between
     * them.
     */
    suspend fun restart() {
        log("Restarting engine...")
        stop()
        start()
    }

    /**
     * This check runs without the lock. start() repeats its own alive check under the lock, so a
     * concurrent caller does not launch a second process.
     */
    suspend fun ensureRunning() {
        val process = engineProcess
        if (isRunning && process != null && process.isAlive) {
            return
        }

        // A dead process is passed through stop() first so its jobs and socket file are cleaned up
        // before the relaunch.
        if (process != null && !process.isAlive) {
            log("Engine process died unexpectedly; restarting")
            stop()
        }

        start()
    }

    /**
     * Read errors come back as a one-line list instead of being thrown.
     */
    fun tailLog(lines: Int = 50): List<String> {
        if (!logFile.exists()) return emptyList()
        return try {
            tailFileLines(logFile, lines)
        } catch (e: Exception) {
            listOf("[Error reading log: ${e.message}]")
        }
    }

    /**
     * Search order: the resources directory from the compose.application.resources.dir system
     * property, then the explicit engineBinaryPath, then each search path in order. The first
     * executable hit wins, and a null result makes start() fail.
     */
    private fun resolveBinaryPath(): String? {
        val bundledPath = System.getProperty("compose.application.resources.dir")
            ?.let { File(it, BINARY_NAME) }
            ?.takeIf { it.canExecute() }
        if (bundledPath != null) {
            log("Found bundled engine at ${bundledPath.absolutePath}")
            return bundledPath.absolutePath
        }

        if (engineBinaryPath != null) {
            val explicit = File(engineBinaryPath)
            if (explicit.exists() && explicit.canExecute()) {
                return engineBinaryPath
            }
            log("Explicit binary path $engineBinaryPath not found or not executable; continuing search")
        }

        for (dir in binarySearchPaths) {
            val candidate = File(dir, BINARY_NAME)
            if (candidate.exists() && candidate.canExecute()) {
                return candidate.absolutePath
            }
        }

        return null
    }

    /**
     * Returns true as soon as the file exists, and false on timeout or early process exit, so a
     * crash during startup is reported without waiting the full 30 s.
     */
    private suspend fun pollForSocket(socketFile: File): Boolean {
        val deadline = System.currentTimeMillis() + SOCKET_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (socketFile.exists()) return true
            val process = engineProcess
            if (process != null && !process.isAlive) {
                log("Engine process exited during startup (exit code: ${process.exitValue()})")
                return false
            }
            delay(SOCKET_POLL_INTERVAL_MS)
        }
        return false
    }

    /**
     * A health check that throws counts as not available, and polling continues until the deadline
     * or until the process exits.
     */
    private suspend fun pollForHealth(): Boolean {
        val deadline = System.currentTimeMillis() + STARTUP_HEALTH_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val available = try {
                engineClient.isAvailable()
            } catch (e: Exception) {
                log("Startup health poll threw: ${e.message}")
                false
            }
            if (available) return true

            val process = engineProcess
            if (process != null && !process.isAlive) {
                log("Engine process exited during startup health poll (exit code: ${process.exitValue()})")
                return false
            }

            delay(STARTUP_HEALTH_POLL_MS)
        }
        return false
    }

    /**
     * The job blocks an IO thread in waitFor until the process it captured exits.
     */
    private fun startCrashMonitor() {
        crashMonitorJob?.cancel()
        crashMonitorJob = scope.launch {
            val process = engineProcess ?: return@launch
            val exitCode = try {
                process.waitFor()
            } catch (e: InterruptedException) {
                return@launch
            }

            // A false flag means stop() or the watchdog ended the process on purpose, so nothing
            // more is done.
            if (!isRunning) return@launch

            log("Engine process exited unexpectedly (exit code: $exitCode)")
            status = EngineStatus.Error("Engine crashed (exit code: $exitCode)")
            isRunning = false
            engineProcess = null
            startupTime = null

            // The watchdog is cancelled so that it does not also start a restart for the same
            // exit.
            watchdogJob?.cancel()
            watchdogJob = null

            val socketFile = File(socketPath)
            if (socketFile.exists()) {
                socketFile.delete()
            }

            attemptAutoRestart()
        }
    }

    /**
     * With a 5 s poll and a threshold of 3, an engine that stops answering is declared dead after
     * about 15 s of failed checks.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (true) {
                if (!isRunning) return@launch

                delay(WATCHDOG_POLL_INTERVAL_MS)

                // Checked again after the delay because a stop may have happened while this job
                // was sleeping.
                if (!isRunning) return@launch

                val available = try {
                    engineClient.isAvailable()
                } catch (e: Exception) {
                    log("Watchdog health check threw: ${e.message}")
                    false
                }

                if (available) {
                    if (consecutiveHealthFailures > 0) {
                        log("Watchdog: engine recovered (was at $consecutiveHealthFailures consecutive failures)")
                    }
                    consecutiveHealthFailures = 0
                    continue
                }

                consecutiveHealthFailures++
                log("Watchdog: health check failed ($consecutiveHealthFailures/$WATCHDOG_FAILURE_THRESHOLD consecutive failures)")

                // Teardown mirrors the crash path: the flag is cleared first, the process is
                // killed and reaped, the socket is removed, and the crash monitor is cancelled so
                // that only this job starts a restart.
                if (consecutiveHealthFailures >= WATCHDOG_FAILURE_THRESHOLD) {
                    log("Watchdog: engine considered crashed after $WATCHDOG_FAILURE_THRESHOLD consecutive failures — triggering restart")
                    consecutiveHealthFailures = 0
                    isRunning = false
                    status = EngineStatus.Error("Engine unresponsive — watchdog triggered restart")

                    val process = engineProcess
                    if (process != null && process.isAlive) {
                        process.destroyForcibly()
                        process.waitFor()
                    }
                    engineProcess = null
                    startupTime = null

                    val socketFile = File(socketPath)
                    if (socketFile.exists()) {
                        socketFile.delete()
                    }

                    crashMonitorJob?.cancel()
                    crashMonitorJob = null

                    attemptAutoRestart()
                    return@launch
                }
            }
        }
    }

    /**
     * Backoff doubles with each try: attempts 1 to 5 wait 1, 2, 4, 8 and 16 s, 31 s in total. Once
     * restartAttempts reaches 5, the status becomes Failed and no further tries are made. The
     * count is shared with start(), which resets it only on success.
     */
    private suspend fun attemptAutoRestart() {
        while (true) {
            if (restartAttempts >= MAX_RESTART_ATTEMPTS) {
                val msg = "Engine failed to restart after $MAX_RESTART_ATTEMPTS attempts"
                log(msg)
                status = EngineStatus.Failed(msg)
                return
            }

            // For example, with restartAttempts at 3, 1 shl 3 is 8, giving an 8000 ms wait before
            // the fourth try.
            val backoffMs = (1L shl restartAttempts) * 1000L
            restartAttempts++
            log("Auto-restart attempt $restartAttempts/$MAX_RESTART_ATTEMPTS after ${backoffMs}ms backoff")
            delay(backoffMs)

            try {
                start()
                log("Auto-restart succeeded on attempt $restartAttempts")
                return
            } catch (e: Exception) {
                log("Auto-restart attempt $restartAttempts failed: ${e.message}")
            }
        }
    }

    private fun markStopped() {
        isRunning = false
        startupTime = null
        status = EngineStatus.Stopped
    }

    /**
     * Errors are swallowed because this only runs on paths that are already failing and about to
     * throw.
     */
    private fun destroyProcessForcibly(process: Process) {
        try {
            process.destroyForcibly()
            process.waitFor()
        } catch (_: Exception) {
        }
    }

    /**
     * Each message goes to stdout and to the log file, with an ISO-8601 UTC timestamp from
     * Instant. File errors are ignored, so logging never throws into lifecycle code.
     */
    private fun log(message: String) {
        val timestamp = Instant.now().toString()
        val line = "[$timestamp] [EngineProcessManager] $message"
        println(line)
        try {
            logDir.mkdirs()
            rotateLogIfNeeded()
            logFile.appendText("$line\n")
        } catch (_: Exception) {
        }
    }

    /**
     * Called before every append, so the active file may exceed 8 MiB by at most one line before
     * it is rotated.
     */
    private fun rotateLogIfNeeded() {
        if (!logFile.exists()) return
        val size = logFile.length()
        if (size <= MAX_LOG_FILE_BYTES) return

        // A file over 4 x 8 MiB (32 MiB) is deleted outright instead of rotated.
        if (size > MAX_LOG_FILE_BYTES * LEGACY_BLOAT_MULTIPLIER) {
            logFile.delete()
            return
        }

        // Shift: .3 is dropped, .2 becomes .3, .1 becomes .2, and the active file becomes .1. The
        // next append then creates a fresh engine.log.
        val oldest = File(logDir, "$LOG_FILE_NAME.$MAX_ROTATED_GENERATIONS")
        if (oldest.exists()) oldest.delete()

        for (gen in MAX_ROTATED_GENERATIONS - 1 downTo 1) {
            val src = File(logDir, "$LOG_FILE_NAME.$gen")
            if (src.exists()) {
                src.renameTo(File(logDir, "$LOG_FILE_NAME.${gen + 1}"))
            }
        }

        logFile.renameTo(File(logDir, "$LOG_FILE_NAME.1"))
    }

    /**
     * The file is read backwards one byte at a time, and each byte becomes one char by its numeric
     * value. For example, "a\nb\n" with count 2 skips the final newline, collects "b" at the next
     * newline, and keeps "a" in the buffer at the start; the list is then reversed to ["a", "b"].
     */
    private fun tailFileLines(file: File, count: Int): List<String> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        RandomAccessFile(file, "r").use { raf ->
            val fileLength = raf.length()
            val lines = ArrayList<String>()
            var pos = fileLength - 1
            val buffer = StringBuilder()

            // A single trailing newline is skipped so the file does not produce an empty last
            // line.
            if (pos >= 0) {
                raf.seek(pos)
                if (raf.readByte().toInt().toChar() == '\n') pos--
            }

            while (pos >= 0 && lines.size < count) {
                raf.seek(pos)
                val ch = raf.readByte().toInt().toChar()
                if (ch == '\n') {
                    lines.add(buffer.reverse().toString())
                    buffer.clear()
                } else {
                    buffer.append(ch)
                }
                pos--
            }

            // The first line of the file has no newline before it, so it is still in the buffer
            // when the loop reaches position 0.
            if (buffer.isNotEmpty() && lines.size < count) {
                lines.add(buffer.reverse().toString())
            }

            lines.reverse()
            return lines
        }
    }

    /**
     * Created on first use, the first startup health poll, with the same socket path and HTTP port
     * given to this manager.
     */
    private val engineClient: EngineClient by lazy {
        EngineClient(socketPath, httpPort)
    }

    companion object {
        const val DEFAULT_HTTP_PORT = 8089
        private const val BINARY_NAME = "seldaro-ai-engine"
        private const val LOG_FILE_NAME = "engine.log"
        private const val MAX_LOG_FILE_BYTES = 8L * 1024 * 1024
        private const val MAX_ROTATED_GENERATIONS = 3
        private const val LEGACY_BLOAT_MULTIPLIER = 4L
        private const val SOCKET_POLL_INTERVAL_MS = 100L
        private const val SOCKET_TIMEOUT_MS = 30_000L
        private const val GRACEFUL_SHUTDOWN_TIMEOUT_SECONDS = 3L
        @Suppress("unused")
        private const val GRACEFUL_SHUTDOWN_POLL_MS = 100L
        private const val MAX_RESTART_ATTEMPTS = 5
        private const val WATCHDOG_POLL_INTERVAL_MS = 5000L
        private const val WATCHDOG_FAILURE_THRESHOLD = 3
        private const val STARTUP_HEALTH_POLL_MS = 500L
        private const val STARTUP_HEALTH_TIMEOUT_MS = 30_000L
        private const val PROCESS_LOG_CAPACITY = 100

        fun defaultLogDir(): File {
            return File(System.getProperty("user.home"), ".seldaro-ai")
        }

        /**
         * Order: ~/.seldaro-ai/bin, then /usr/local/bin, then each non-blank PATH entry split on
         * the platform separator. Duplicates are kept, and they only cost a repeated check.
         */
        fun defaultBinarySearchPaths(): List<String> {
            val paths = mutableListOf<String>()
            paths.add(File(System.getProperty("user.home"), ".seldaro-ai/bin").path)
            paths.add("/usr/local/bin")
            val envPath = System.getenv("PATH")
            if (envPath != null) {
                for (dir in envPath.split(File.pathSeparator)) {
                    if (dir.isNotBlank()) {
                        paths.add(dir)
                    }
                }
            }
            return paths
        }

        fun defaultSocketPath(): String {
            val envSocket = System.getenv("SELDARO_ENGINE_SOCKET")
            // A non-blank SELDARO_ENGINE_SOCKET overrides the OS-specific default.
            if (!envSocket.isNullOrBlank()) return envSocket

            // A missing os.name becomes an empty string, which falls through to the last branch.
            val os = System.getProperty("os.name")?.lowercase() ?: ""
            val home = System.getProperty("user.home")

            return when {
                os.contains("mac") -> {
                    val dir = File(home, "Library/Application Support/Seldaro")
                    if (!dir.exists()) dir.mkdirs()
                    File(dir, "engine.sock").absolutePath
                }
                // "nux" matches Linux and "nix" matches names containing unix. The socket goes in
                // XDG_RUNTIME_DIR when that is set and not blank, and in /tmp otherwise.
                os.contains("nux") || os.contains("nix") -> {
                    val runtimeDir = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() } ?: "/tmp"
                    "$runtimeDir/seldaro-engine.sock"
                }
                else -> "/tmp/seldaro-ai-engine.sock"
            }
        }
    }
}
