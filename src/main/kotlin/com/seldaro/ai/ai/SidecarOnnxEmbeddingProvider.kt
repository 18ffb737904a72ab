/*
 * Finds an installed ONNX embedder under modelsDir, starts a child JVM running the sidecar main
 * class on this JVM's classpath, and sends embedding requests to it over loopback HTTP. Both
 * isAvailable and embed re-resolve the install and store the result in resolvedSpec, which dims
 * and model read. embed then calls ensureSidecar, which reuses a live process or spawns a new one
 * while holding spawnMutex. spawn waits for a readiness line on stdout and then polls /health
 * before handing the process back. close destroys the process under the same mutex, so it cannot
 * interleave with a spawn.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Local-ONNX [EmbeddingProvider] that runs in a **separate JVM process**.
 *
 * `com.seldaro.ai.ai.OnnxSidecarMain` does the real work; this class only
 * spawns / health-checks / calls / tears down that process over loopback HTTP.
 */
class SidecarOnnxEmbeddingProvider(
    private val modelsDir: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Extra JVM args for the sidecar (e.g. `-Xmx2g`). Usually empty. */
    private val extraJvmArgs: List<String> = emptyList(),
) : EmbeddingProvider {

    override val id: String = "onnx"

    /** The installed embedder spec last resolved under [modelsDir]. */
    @Volatile
    private var resolvedSpec: SidecarModelSpec? = null

    /**
     * Serializes spawning and close so two concurrent embed calls cannot each start a process. The
     * fast path in ensureSidecar reads sidecar without taking it.
     */
    private val spawnMutex = Mutex()

    /** The single live sidecar process (lazily spawned, reused across calls). */
    @Volatile
    private var sidecar: Sidecar? = null

    /**
     * ignoreUnknownKeys lets sidecar responses carry fields the response classes do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The 2-second connect timeout applies to every request this client sends, including /embed.
     */
    private val httpClient: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
    }

    /**
     * Falls back to 384 until a spec has been resolved. After nomic-embed-text-v1_5-fp16 resolves,
     * this reports 768.
     */
    override val dims: Int get() = resolvedSpec?.dims ?: DEFAULT_DIMS

    override val model: String
        get() = "onnx/${resolvedSpec?.catalogId ?: "none"}"

    override suspend fun isAvailable(): Boolean = withContext(ioDispatcher) {
        val spec = resolveInstalled()
        // Overwritten even with null, in which case model reads "onnx/none" and dims falls back to
        // the default.
        resolvedSpec = spec
        // Only checks the install; the sidecar is spawned on the first embed().
        spec != null
    }

    override suspend fun embed(texts: List<String>): List<FloatArray> {
        // An empty batch returns before any disk check or spawn, so it succeeds even when nothing
        // is installed.
        if (texts.isEmpty()) return emptyList()

        val spec = resolveInstalled() ?: throw IllegalStateException(
            "No installed ONNX embedder with a tokenizer under $modelsDir — install " +
                "bge-small-en-v1_5-int8 or nomic-embed-text-v1_5-fp16 (with tokenizer.json) first.",
        )
        // Re-resolved on every call, so a model installed between calls is picked up on the next
        // embed.
        resolvedSpec = spec

        val active = ensureSidecar()
        // ensureSidecar runs in the caller's context and only moves spawn onto ioDispatcher. The
        // blocking HTTP send runs here on ioDispatcher.
        return withContext(ioDispatcher) { postEmbed(active, spec.catalogId, texts) }
    }

    /** Idempotently terminate the sidecar process owned by this provider. */
    suspend fun close() {
        spawnMutex.withLock {
            sidecar?.let { it.destroy() }
            // Clearing the field lets the next embed spawn a fresh process.
            sidecar = null
        }
    }

    // ---- install resolution ----

    private fun resolveInstalled(): SidecarModelSpec? {
        // SUPPORTED order is the preference order. The first directory holding both files wins, so
        // bge is chosen when both models are installed.
        for (spec in SUPPORTED) {
            val dir = File(modelsDir, spec.catalogId)
            val onnx = File(dir, WEIGHT_FILE)
            val tokenizer = File(dir, TOKENIZER_FILE)
            if (onnx.isFile && tokenizer.isFile) return spec
            // Only logs a warning; the loop goes on to the next spec.
            if (onnx.isFile && !tokenizer.isFile) {
                Logger.w(
                    TAG,
                    "Embedder '${spec.catalogId}' has $WEIGHT_FILE but no $TOKENIZER_FILE — " +
                        "skipping it; a re-install fetches the tokenizer sibling.",
                )
            }
        }
        return null
    }

    // ---- sidecar lifecycle ----

    private suspend fun ensureSidecar(): Sidecar {
        val current = sidecar
        // This lock-free fast path can race a concurrent spawn, so the check is repeated once the
        // lock is held.
        if (current != null && current.process.isAlive) return current
        return spawnMutex.withLock {
            val locked = sidecar
            if (locked != null && locked.process.isAlive) return locked
            // A dead process is still passed through destroyForcibly before it is replaced.
            locked?.destroy()
            sidecar = null
            val fresh = withContext(ioDispatcher) { spawn() }
            sidecar = fresh
            fresh
        }
    }

    /**
     * Spawn the sidecar JVM and wait for its `ONNX_SIDECAR_READY port=<n>` line.
     *
     * The child's stdout is otherwise drained to our log so the pipe never fills and blocks
     * the (potentially long-running) sidecar.
     */
    private fun spawn(): Sidecar {
        val javaBin = currentJavaBinary()
        // The child reuses this JVM's classpath so OnnxSidecarMain resolves; a missing property
        // becomes an empty string.
        val classpath = System.getProperty("java.class.path").orEmpty()
        val command = buildList {
            add(javaBin)
            addAll(extraJvmArgs)
            add("-cp"); add(classpath)
            add("com.seldaro.ai.ai.OnnxSidecarMain")
            add("--models-dir"); add(modelsDir)
        }
        Logger.i(TAG, "Spawning ONNX sidecar: ${command.joinToString(" ")}")

        // stderr stays separate from stdout, so each stream gets its own draining thread and only
        // stdout is scanned for the readiness marker.
        val process = ProcessBuilder(command)
            .redirectErrorStream(false)
            .start()

        // Drain stderr continuously to our log so the child can't block on a full pipe.
        thread(isDaemon = true, name = "onnx-sidecar-stderr") {
            runCatching {
                BufferedReader(InputStreamReader(process.errorStream)).useLines { lines ->
                    lines.forEach { Logger.d(TAG, "[sidecar] $it") }
                }
            }
        }

        // Read stdout on a helper thread so we can enforce a startup timeout without
        // blocking on readLine() forever if the child hangs before printing the marker.
        val portFuture = CompletableFuture<Int>()
        thread(isDaemon = true, name = "onnx-sidecar-stdout") {
            runCatching {
                BufferedReader(InputStreamReader(process.inputStream)).useLines { lines ->
                    for (line in lines) {
                        // Once the future is done, every later line, including a repeated marker,
                        // is only logged.
                        if (!portFuture.isDone &&
                            line.startsWith("ONNX_SIDECAR_READY port=")
                        ) {
                            // "ONNX_SIDECAR_READY port=51234" yields 51234. A non-numeric value
                            // leaves the future pending until stdout closes or the timeout hits.
                            val port = line.substringAfter("ONNX_SIDECAR_READY port=").trim().toIntOrNull()
                            if (port != null) portFuture.complete(port)
                            else Logger.w(TAG, "Bad readiness line: $line")
                        } else {
                            Logger.d(TAG, "[sidecar/out] $line")
                        }
                    }
                }
            }
            // Runs once stdout ends. If a port was already delivered this does nothing, because a
            // CompletableFuture completes only once.
            portFuture.completeExceptionally(
                IllegalStateException("sidecar exited before readiness (exit=${exitOrNull(process)})"),
            )
        }

        val port = try {
            // Throws TimeoutException after 45 s, or ExecutionException if the child exited first.
            // Both paths kill the process and rethrow.
            portFuture.get(STARTUP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            destroyForcibly(process)
            throw IllegalStateException("ONNX sidecar did not become ready within ${STARTUP_TIMEOUT_MS}ms", e)
        }

        val candidate = Sidecar(process, port)
        // Confirm /health before declaring ready.
        if (!pollHealth(candidate)) {
            candidate.destroy()
            throw IllegalStateException("ONNX sidecar bound port $port but failed /health")
        }

        // Best-effort cleanup if the parent JVM exits without calling close().
        Runtime.getRuntime().addShutdownHook(
            thread(start = false, name = "onnx-sidecar-parent-shutdown") {
                destroyForcibly(process)
            },
        )

        Logger.i(TAG, "ONNX sidecar ready on 127.0.0.1:$port (pid=${process.pid()})")
        return candidate
    }

    private fun pollHealth(sc: Sidecar): Boolean {
        // With a 10 s deadline and 200 ms sleeps there are at most about 50 attempts, and fewer
        // when requests themselves take time.
        val deadline = System.currentTimeMillis() + HEALTH_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // A dead child fails at once instead of waiting out the deadline.
            if (!sc.process.isAlive) return false
            // Any exception, such as a refused connection while the child is still starting,
            // counts as not ready.
            val ok = runCatching {
                val req = HttpRequest.newBuilder(URI.create("${sc.baseUrl}/health"))
                    .timeout(Duration.ofSeconds(2))
                    .GET().build()
                val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
                resp.statusCode() == 200
            }.getOrDefault(false)
            if (ok) return true
            Thread.sleep(HEALTH_POLL_MS)
        }
        return false
    }

    private fun postEmbed(sc: Sidecar, modelId: String, texts: List<String>): List<FloatArray> {
        val payload = json.encodeToString(SidecarEmbedRequest.serializer(), SidecarEmbedRequest(modelId, texts))
        val req = HttpRequest.newBuilder(URI.create("${sc.baseUrl}/embed"))
            .timeout(Duration.ofSeconds(EMBED_TIMEOUT_SECONDS))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload))
            .build()
        val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200) {
            // Tries to read the error field of an error body. If the body is not that JSON, the
            // raw text is reported instead.
            val detail = runCatching {
                json.decodeFromString(SidecarErrorResponse.serializer(), resp.body()).error
            }.getOrElse { resp.body() }
            throw IllegalStateException("ONNX sidecar /embed failed (${resp.statusCode()}): $detail")
        }
        val decoded = json.decodeFromString(SidecarEmbedResponse.serializer(), resp.body())
        // The vector count and lengths are taken as the sidecar sent them, with no check against
        // dims.
        return decoded.vectors.map { it.toFloatArray() }
    }

    // ---- process helpers ----

    private fun currentJavaBinary(): String {
        // An os.name containing "win" selects java.exe.
        val isWin = (System.getProperty("os.name") ?: "").lowercase().contains("win")
        val exeName = if (isWin) "java.exe" else "java"
        // Preferred: derive from java.home.
        val fromHome = java.io.File(java.io.File(System.getProperty("java.home"), "bin"), exeName)
        if (fromHome.canExecute()) return fromHome.absolutePath

        // Fallback: the binary this JVM was launched from, if it is a java executable.
        ProcessHandle.current().info().command().orElse(null)?.let { current ->
            val name = java.io.File(current).name.removeSuffix(".exe")
            if (name == "java" && java.io.File(current).canExecute()) return current
        }
        // Final fallback — best effort.
        return fromHome.absolutePath
    }

    /**
     * Asks the process to exit, waits up to 2 s, then kills it forcibly. Exceptions are swallowed
     * so cleanup paths do not throw.
     */
    private fun destroyForcibly(process: Process) {
        runCatching {
            process.destroy()
            if (!process.waitFor(GRACEFUL_KILL_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
            }
        }
    }

    /**
     * Gives null while the process is alive, so exitValue is only read after it has exited.
     */
    private fun exitOrNull(process: Process): Int? =
        runCatching { if (process.isAlive) null else process.exitValue() }.getOrNull()

    /**
     * Declared inner so destroy can reach the provider's destroyForcibly.
     */
    private inner class Sidecar(val process: Process, val port: Int) {
        // Always targets the loopback address, using the port parsed from the readiness line.
        val baseUrl = "http://127.0.0.1:$port"
        fun destroy() = destroyForcibly(process)
    }

    private data class SidecarModelSpec(val catalogId: String, val dims: Int)

    private companion object {
        const val TAG = "SidecarOnnxEmbeddingProvider"

        /**
         * catalogId is used both as the directory name under modelsDir and as the model id sent to
         * /embed.
         */
        val SUPPORTED = listOf(
            SidecarModelSpec("bge-small-en-v1_5-int8", 384),
            SidecarModelSpec("nomic-embed-text-v1_5-fp16", 768),
        )

        /**
         * Matches the dims of the first SUPPORTED entry.
         */
        const val DEFAULT_DIMS = 384
        const val WEIGHT_FILE = "model.onnx"
        const val TOKENIZER_FILE = "tokenizer.json"

        /**
         * Covers JVM startup up to the readiness line. Health polling then has its own 10 s
         * budget, and each /embed request is allowed 120 s.
         */
        const val STARTUP_TIMEOUT_MS = 45_000L
        const val HEALTH_TIMEOUT_MS = 10_000L
        const val HEALTH_POLL_MS = 200L
        const val EMBED_TIMEOUT_SECONDS = 120L
        const val GRACEFUL_KILL_MS = 2_000L
    }
}
