package com.seldaro.ai.mcp.outbound

import java.io.File

/**
 * Lifecycle host for stdio MCP child processes: launch with a filtered environment,
 * treat `process.destroy()` as graceful-stop-then-force, track live children for JVM-exit
 * cleanup, and log stderr lines with a `[mcp:<serverId>]` prefix.
 *
 * Environment scrubbing: an allow-list replaces inheritance. Spec `env` are explicit
 * literals; `secretEnv` were resolved by [McpSecretResolver] and are injected at launch time only.
 */
object McpChildProcessHost {

    /** Baseline variables a child legitimately needs to run (PATH, temp dirs, user identity). */
    val ALLOWED_ENV_KEYS = setOf(
        "PATH", "PATHEXT", "COMSPEC", "SystemRoot",
        "HOME", "USERPROFILE", "TMPDIR", "TEMP", "TMP",
        "LANG", "LC_ALL", "USER", "USERNAME",
    )

    /** Where orphan-reaping PID files live. */
    var pidDirectory: File = File(System.getProperty("user.home"), ".seldaro/mcp-pids")
    /**
     * Worst case stop() takes graceMs plus this, e.g. 2000 + 1000 = 3000 ms per child.
     */
    const val FORCE_KILL_WAIT_MS = 1_000L

    private const val MAX_STDERR_LINES = 200
    /**
     * Guarded by synchronizing on the set itself, since the shutdown hook reads it from another
     * thread.
     */
    private val live = mutableSetOf<McpChildProcess>()
    private var hookInstalled = false

    fun start(
        serverId: String,
        spec: McpTransportSpec.Stdio,
        resolvedSecretEnv: Map<String, String> = emptyMap(),
    ): McpChildProcess {
        installShutdownHookOnce()
        val pb = ProcessBuilder(listOf(spec.command) + spec.args)
        spec.workingDirectory?.let { pb.directory(File(it)) }
        val environment = pb.environment()
        // Copy before clear: this map is the builder's own environment, so only allow-listed
        // inherited keys survive.
        val filtered = environment.filterKeys { it in ALLOWED_ENV_KEYS }
        environment.clear()
        environment.putAll(filtered)
        // Later puts win, so secrets override spec env, which overrides inherited values.
        environment.putAll(spec.env)
        environment.putAll(resolvedSecretEnv)
        pb.redirectErrorStream(false)

        val process = pb.start()
        // With a null PID file the child still runs; it just can't be reaped after a crash.
        val pidFile = writePidFile(serverId, process)
        val drain = startStderrDrain(serverId, process)
        val child = McpChildProcess(serverId, process, pidFile, drain)
        synchronized(live) { live.add(child) }
        return child
    }

    internal fun forget(child: McpChildProcess) {
        synchronized(live) { live.remove(child) }
    }

    /** Reap children recorded in surviving PID files from a previous session's crash. */
    fun reapOrphans() {
        val dir = pidDirectory
        if (!dir.isDirectory) return
        (dir.listFiles() ?: emptyArray()).forEach { file ->
            if (!file.name.endsWith(".pid")) return@forEach
            val lines = runCatching { file.readLines() }.getOrNull()
            val pid = lines?.firstOrNull()?.trim()?.toLongOrNull()
            val recordedCommand = lines?.getOrNull(1)?.trim()
            if (pid != null) {
                val handle = ProcessHandle.of(pid).orElse(null)
                // PID reuse safety: only kill when the live process's command line
                // matches what was recorded — a reused PID belonging to another program doesn't.
                val isOurChild = handle != null && handle.isAlive && !recordedCommand.isNullOrEmpty() &&
                    handle.info().commandLine().orElse("") == recordedCommand
                if (isOurChild) handle.destroy()
            }
            // The record is removed whether or not anything was killed, so each file is tried
            // once.
            file.delete()
        }
    }

    /** PID file holds the pid on line 1 and the recorded command line on line 2 (for reap safety). */
    private fun writePidFile(serverId: String, process: Process): File? = runCatching {
        pidDirectory.mkdirs()
        // E.g. "my server/1" becomes "my_server_1.pid".
        val safeId = serverId.map { if (it.isLetterOrDigit() || it == '-') it else '_' }.joinToString("")
        val file = File(pidDirectory, "$safeId.pid")
        val commandLine = process.info().commandLine().orElse("")
        file.writeText("${process.pid()}\n$commandLine\n")
        file
    }.getOrNull()

    private fun startStderrDrain(serverId: String, process: Process): Thread {
        val thread = Thread {
            runCatching {
                process.errorStream.bufferedReader().use { reader ->
                    var lines = 0
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Lines past the cap are still read so the pipe keeps draining and the
                        // child never blocks on a full stderr buffer.
                        if (lines < MAX_STDERR_LINES) {
                            lines++
                            // Log to stderr with a server prefix, capped in line count and length.
                            System.err.println("[mcp:$serverId] ${line.take(500)}")
                        }
                    }
                }
            }
        }.apply { isDaemon = true; name = "mcp-stderr-$serverId" }
        thread.start()
        return thread
    }

    private fun installShutdownHookOnce(): Unit = synchronized(this) {
        if (hookInstalled) return
        hookInstalled = true
        Runtime.getRuntime().addShutdownHook(Thread {
            // Iterates a snapshot because stop() removes the child from live via forget(); the
            // grace is shorter during JVM exit.
            synchronized(live) { live.toList() }.forEach { runCatching { it.stop(graceMs = 500) } }
        })
    }
}
