package com.seldaro.ai.training.process

import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

/**
 * A started child process: pid, liveness, tree shutdown, exit observation,
 * and the stdin line channel. Stdout+stderr are merged into a single
 * stream — read them back by tailing [ManagedProcessSpec.outputLog].
 */
class ManagedProcess internal constructor(
    /** The underlying JDK process. */
    val process: Process,
    /** The spec this process was launched from. */
    val spec: ManagedProcessSpec,
) {
    /** Operating-system pid. */
    val pid: Long = process.pid()

    /** Process start time, when the platform reports it. */
    val startInstant: Instant? = process.info().startInstant().orElse(null)

    /** The executable path of the process, when known. */
    val executablePath: String? = process.info().command().orElse(null)

    /** The JDK handle of the process. */
    val handle: ProcessHandle get() = process.toHandle()
    val isAlive: Boolean get() = process.isAlive

    /** Exit code, or null while the process runs or when it cannot be read. */
    fun exitCodeOrNull(): Int? = if (process.isAlive) null else runCatching { process.exitValue() }.getOrNull()

    /** The child's stdin; serialized so written lines are whole. */
    private val stdin: OutputStream = process.outputStream
    private val stdinLock = Any()
    @Volatile
    private var stdinClosed = false

    /**
     * Writes one line to the child's stdin. False once stdin is closed or the
     * pipe is gone. The line must be a single line — embed no newline;
     * one is appended.
     */
    fun writeStdinLine(line: String): Boolean {
        // Checked before locking and thrown, not returned as false. A lone CR is still accepted.
        require('\n' !in line) { "writeStdinLine: the line must not contain a newline" }
        // The same lock guards close, so no write can start after stdin is closed.
        synchronized(stdinLock) {
            if (stdinClosed) return false
            return try {
                stdin.write("$line\n".toByteArray(Charsets.UTF_8))
                stdin.flush()
                true
            } catch (error: IOException) {
                false
            }
        }
    }

    /** Closes stdin. Idempotent. */
    fun closeStdin() {
        synchronized(stdinLock) {
            if (stdinClosed) return
            stdinClosed = true
            try {
                stdin.close()
            } catch (error: IOException) {
                // Pipe already broken — same outcome.
            }
        }
    }

    /** Requests a graceful termination of the root process. */
    fun terminate() {
        // Signals only the root; children keep running unless treeKill is used.
        process.toHandle().destroy()
    }

    /** A future that completes when the root process exits. */
    fun onExit(): CompletableFuture<Process> = process.onExit()
    /**
     * Suspends without blocking a thread. Exit codes still come from the root process only.
     */
    suspend fun awaitExit(): Int = process.onExit().await().exitValue()

    /**
     * Terminates the whole process tree via [ProcessTree.treeKill], waiting
     * up to [waitMillis], then closes stdin.
     */
    fun treeKill(waitMillis: Long = 10_000): TreeKillResult =
        ProcessTree.treeKill(process.toHandle(), 3, waitMillis).also { closeStdin() }
}
