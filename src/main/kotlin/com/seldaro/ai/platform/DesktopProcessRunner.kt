package com.seldaro.ai.platform

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Desktop / JVM implementation using [ProcessBuilder].
 *
 *   - stdout and stderr are drained concurrently in async tasks, so a
 *     child that fills one pipe cannot block while the other is read.
 *   - Output is bounded by [maxOutputBytes]. Anything past that cap is
 *     discarded and the result is flagged as truncated.
 *   - Wall-clock cap enforced by Process.waitFor(timeout) + destroyForcibly.
 */
class DesktopProcessRunner : ProcessRunner {

    override val isSupported: Boolean = true

    override suspend fun execute(
        args: List<String>,
        workdir: String?,
        timeoutMs: Long,
        maxOutputBytes: Long,
    ): ProcessResult = withContext(Dispatchers.IO) {
        if (args.isEmpty()) {
            // Returned before starting, because ProcessBuilder.start rejects an empty command
            // list.
            return@withContext ProcessResult(-1, "", "ProcessRunner: empty argv")
        }

        val builder = ProcessBuilder(args)
        workdir?.let { builder.directory(File(it)) }
        // Stderr stays on its own pipe so it can be returned separately from stdout.
        builder.redirectErrorStream(false)

        val process: Process
        try {
            process = builder.start()
        } catch (t: Throwable) {
            Logger.e("ProcessRunner", "Failed to start process: ${args.firstOrNull()}", t)
            return@withContext ProcessResult(-1, "", "Failed to start process: ${t.message}")
        }

        // Drain BOTH streams concurrently to avoid the classic
        // "child blocked on full stderr pipe" deadlock.
        // The timeout is watched while the streams drain: the drains end only when the child
        // closes its pipes, so waiting for them first would let a hung child outlive the cap.
        var timedOut = false
        val (stdoutCapture, stderrCapture) = coroutineScope {
            val outDeferred = async { drainBounded(process.inputStream,  maxOutputBytes) }
            val errDeferred = async { drainBounded(process.errorStream, maxOutputBytes) }
            timedOut = !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (timedOut) {
                Logger.w("ProcessRunner", "Process exceeded ${timeoutMs}ms — destroying: ${args.firstOrNull()}")
                process.destroyForcibly()
                // Give the OS a beat to reap.
                process.waitFor(2_000, TimeUnit.MILLISECONDS)
            }
            awaitAll(outDeferred, errDeferred)
        }
        // 124 marks a timeout, matching the exit status the coreutils `timeout` command uses.
        // exitValue throws if the child has not exited, which becomes -1.
        val exitCode = if (timedOut) 124 else runCatching { process.exitValue() }.getOrDefault(-1)
        // One flag covers both streams.
        val truncated = stdoutCapture.truncated || stderrCapture.truncated

        if (truncated) {
            Logger.w("ProcessRunner", "Output truncated at ${maxOutputBytes}B for: ${args.firstOrNull()}")
        }

        return@withContext ProcessResult(
            exitCode = exitCode,
            stdout = stdoutCapture.text,
            stderr = stderrCapture.text,
            timedOut = timedOut,
            truncated = truncated,
        )
    }

    /**
     * Drain [stream] into a string, capping total capture at [maxBytes].
     * Once the cap is hit, the rest of the stream is still consumed (so the
     * child doesn't block on a full pipe) but discarded.
     */
    private fun drainBounded(stream: InputStream, maxBytes: Long): Capture {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        var total = 0L
        var truncated = false
        stream.use { src ->
            while (true) {
                // A read failure is treated as end of stream, so draining stops instead of
                // throwing.
                val n = runCatching { src.read(chunk) }.getOrDefault(-1)
                if (n <= 0) break
                if (total >= maxBytes) {
                    truncated = true
                    continue    // keep draining to avoid child blocking
                }
                // The cap is tested per chunk. With maxBytes 10000, total 8192 and n 8192, only
                // 1808 bytes are kept and the capture is flagged truncated.
                val writeable = minOf(maxBytes - total, n.toLong()).toInt()
                buf.write(chunk, 0, writeable)
                total += writeable
                if (writeable < n) truncated = true
            }
        }
        // Always decoded as UTF-8. A cut at the cap may split a multi-byte character, which then
        // decodes as a replacement character.
        return Capture(buf.toString(Charsets.UTF_8), truncated)
    }

    private data class Capture(val text: String, val truncated: Boolean)
}
