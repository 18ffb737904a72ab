package com.seldaro.ai.training.process

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await

/**
 * Generic capturing one-shot subprocess. Spawns one command, feeds optional stdin, captures
 * stdout (size-capped, marked truncated) and stderr (drained to a separate tail-capped buffer or
 * an on-disk file), enforces a wall-clock timeout, and guarantees whole-tree cleanup on timeout or
 * caller cancellation.
 *
 * The caller owns the contract: the env map given here replaces the inherited environment, and
 * the working directory is the caller's choice.
 */
object ShortRun {

    /** Default cap on captured stdout (8 MiB): beyond the first [stdoutCapBytes] bytes the rest
     *  are dropped and [ShortRunOutput.stdoutTruncated] is set. */
    const val DEFAULT_STDOUT_CAP_BYTES: Int = 8 * 1024 * 1024

    /** Bytes of stderr to keep when stderr isn't redirected to a file. */
    const val STDERR_TAIL_BYTES: Int = 65_536

    /**
     * Runs one shortrun. A failure to start the process is reported in the result and a timeout
     * kills the tree and is reported too; throws for programmer error (empty argv, non-positive
     * timeout). Leaves no process tree behind on timeout or cancellation.
     *
     * @param argv          the full command, argv[0]-resolved via PATH; must be non-empty
     * @param env           the complete environment for the child (it does NOT inherit ours)
     * @param timeoutMillis wall-clock deadline after which the whole tree is killed
     * @param workingDir    child working directory (null = inherit the parent's)
     * @param stdin         text piped to the child's stdin then closed (null = closed immediately,
     *                      i.e. empty stdin)
     * @param stdoutCapBytes max captured stdout bytes
     * @param stderrLog     when non-null, stderr is appended (raw) to this file, which is not
     *                      capped, [ShortRunOutput.stderr] is empty, and the parent dir is
     *                      created; null = captured to a bounded tail buffer instead
     */
    suspend fun run(
        argv: List<String>,
        env: Map<String, String>,
        timeoutMillis: Long,
        workingDir: File? = null,
        stdin: String? = null,
        stdoutCapBytes: Int = DEFAULT_STDOUT_CAP_BYTES,
        stderrLog: File? = null,
    ): ShortRunOutput {
        require(argv.isNotEmpty()) { "ShortRun: empty argv" }
        require(timeoutMillis > 0) { "ShortRun: timeoutMillis must be > 0" }
        // Taken before spawning so the wall time includes process start-up.
        val startNanos = System.nanoTime()
        val pb = ProcessBuilder(argv)
        if (workingDir != null) pb.directory(workingDir)
        // Clearing before putAll means the child sees only the given map; an empty map yields an
        // empty environment.
        pb.environment().clear()
        pb.environment().putAll(env)
        if (stderrLog != null) {
            // Create the parent directory so the append redirect can open the file; no-op when
            // the directory already exists.
            stderrLog.absoluteFile.parentFile?.mkdirs()
            pb.redirectError(ProcessBuilder.Redirect.appendTo(stderrLog))
        }

        var started: Process? = null
        val process: Process = try {
            withContext(Dispatchers.IO) { pb.start().also { started = it } }
        } catch (e: IOException) {
            // The process never started, so there is no pid or exit code; only startError carries
            // information.
            return ShortRunOutput(
                exitCode = null,
                stdout = "",
                stdoutTruncated = false,
                stderrTail = "",
                timedOut = false,
                durationMillis = elapsedMillis(startNanos),
                pid = null,
                spawnError = e.message ?: e.toString(),
            )
        } catch (c: CancellationException) {
            // Cancelled after the spawn may have succeeded: kill any started tree before rethrowing.
            started?.let { p -> withContext(NonCancellable + Dispatchers.IO) { ProcessTree.treeKill(p.toHandle()) } }
            throw c
        }

        // Stdout drain is ALWAYS running — a full OS pipe buffer stalls the child's next
        // write and would masquerade as a timeout. Stderr: ride the redirection, else drain.
        val stdoutCapture = CappedCapture(stdoutCapBytes, keepTail = false)
        // Both drains start before stdin is fed, so a child that writes output before reading its
        // input can't fill a pipe and deadlock.
        val stdoutDrain = drainThread("shortrun-stdout-${process.pid()}", process.inputStream, stdoutCapture)
        val stderrCapture = CappedCapture(STDERR_TAIL_BYTES, keepTail = true)
        // When stderr is redirected to a file, the error stream yields nothing to read, so no
        // drain runs and stderrCapture stays empty.
        val stderrDrain = if (stderrLog != null) null
        else drainThread("shortrun-stderr-${process.pid()}", process.errorStream, stderrCapture)

        feedStdin(process, stdin)

        var timedOut = false
        // Complete on whichever comes first: exit or deadline. Cancellation of this coroutine
        // must not orphan the tree — kill it, then let the caller see its own cancellation.
        try {
            val exited = withContext(Dispatchers.IO) {
                withTimeoutOrNull(timeoutMillis) { process.onExit().await() }
            }
            if (exited == null) {
                timedOut = true
                // NonCancellable ensures the kill completes even if this coroutine is cancelled
                // while handling the timeout.
                withContext(NonCancellable + Dispatchers.IO) { ProcessTree.treeKill(process.toHandle()) }
            }
        } catch (c: CancellationException) {
            withContext(NonCancellable + Dispatchers.IO) { ProcessTree.treeKill(process.toHandle()) }
            throw c
        }

        // Bounded joins: tree-kill should have closed the write ends, but an inheriting daemon on
        // some platforms could keep one open even so. Never wait forever on the kernel.
        withContext(Dispatchers.IO) {
            // A join that times out returns without error, so captured output may miss bytes still
            // in flight.
            stdoutDrain.join(READER_JOIN_MILLIS)
            stderrDrain?.join(READER_JOIN_MILLIS)
        }

        // A timed-out run reports no exit code even though the killed process has one. exitValue()
        // throws if the process hasn't exited, so that case becomes null.
        val exitCode = if (timedOut) null else runCatching { process.exitValue() }.getOrNull()
        return ShortRunOutput(
            exitCode = exitCode,
            stdout = stdoutCapture.text(),
            stdoutTruncated = stdoutCapture.truncated,
            stderrTail = stderrCapture.text(),
            timedOut = timedOut,
            durationMillis = elapsedMillis(startNanos),
            pid = process.pid(),
        )
    }

    /** Wall time is monotonic now minus start, truncated to whole milliseconds in Long space
     *  (sub-ms runs report 0). */
    private fun elapsedMillis(startNanos: Long): Long = (System.nanoTime() - startNanos) / 1_000_000

    private fun feedStdin(process: Process, stdin: String?) {
        if (stdin == null) {
            // No stdin payload: close immediately so a child that reads it sees EOF, not a hang.
            runCatching { process.outputStream.close() }
            return
        }
        // Own daemon writer thread: a child that ignores stdin would block a synchronous write
        // once the pipe buffer fills, hanging run() forever. The thread dies with the process.
        val writer = Thread {
            try {
                // use() closes the stream after the write so the child sees EOF once the payload
                // is consumed.
                process.outputStream.use { it.write(stdin.toByteArray(Charsets.UTF_8)) }
            } catch (_: IOException) {
                // Child exited/killed before consuming all stdin (EPIPE) — caller decides the rest.
            }
        }
        // Daemon threads never keep the JVM alive if the child holds its pipes open.
        writer.isDaemon = true
        writer.name = "shortrun-stdin-${process.pid()}"
        writer.start()
    }

    private fun drainThread(name: String, stream: InputStream, sink: CappedCapture): Thread {
        val t = Thread {
            try {
                stream.use { input ->
                    val buf = ByteArray(16_384)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sink.append(buf, n)
                    }
                }
            } catch (_: IOException) {
                // Stream torn down mid-read (tree kill / process exit) — captured bytes stand.
            }
        }
        t.isDaemon = true
        t.name = name
        t.start()
        return t
    }

    /**
     * Bounded capturer shared between a drain thread and the final read. Keep-FIRST (stdout) drops
     * everything past the cap and flags truncation; keep-TAIL (stderr) retains the last [cap] bytes,
     * compacting when the buffer doubles the cap so memory stays bounded for arbitrarily long runs.
     */
    private class CappedCapture(private val cap: Int, private val keepTail: Boolean) {
        private val buffer = ByteArrayOutputStream()

        /**
         * Volatile because a drain thread writes this and the caller reads it after a join that
         * may have timed out.
         */
        @Volatile
        var truncated: Boolean = false
            private set

        @Synchronized
        fun append(bytes: ByteArray, length: Int) {
            if (keepTail) {
                buffer.write(bytes, 0, length)
                // Compact only once the buffer exceeds twice the cap, so each copy is amortised
                // over at least cap new bytes. With cap 65,536, the buffer grows past 131,072
                // bytes and is cut back to the last 65,536.
                if (buffer.size() > cap * 2) {
                    val all = buffer.toByteArray()
                    buffer.reset()
                    buffer.write(all, all.size - cap, cap)
                    truncated = true
                }
            } else {
                // With cap 10, size 8 and length 5, room is 2: two bytes are written and truncated
                // is set.
                val room = cap - buffer.size()
                if (room <= 0) {
                    // A zero-length append at the cap adds nothing, so it must not flag
                    // truncation.
                    if (length > 0) truncated = true
                    return
                }
                buffer.write(bytes, 0, minOf(room, length))
                if (length > room) truncated = true
            }
        }

        @Synchronized
        fun text(): String {
            val all = buffer.toByteArray()
            // Between compactions the buffer can hold up to 2 × cap bytes, so trim to the last cap
            // here as well.
            val view = if (keepTail && all.size > cap) all.copyOfRange(all.size - cap, all.size) else all
            return String(view, Charsets.UTF_8)
        }
    }

    /** Grace for each drain join after process death: bounds the inherited-pipe case, while on a
     *  normal exit the drains are already at EOF so the joins return immediately. */
    private const val READER_JOIN_MILLIS: Long = 1_000
}
