package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.telemetry.Telemetry
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class ModelDownloader(
    private val httpClient: HttpClient,
    private val modelDirectory: String,
    private val huggingFaceToken: () -> String? = { null },
    private val telemetry: Telemetry? = null,
) {

    // ignoreUnknownKeys lets a version.json that carries extra fields still parse.
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * Downloads, verifies and installs a model.
     *
     * There is no "just trust the server" mode: [ModelInstallRequest.integrityPolicy]
     * requires a SHA-256, and this function refuses to install anything it cannot verify.
     */
    suspend fun install(
        request: ModelInstallRequest,
        onProgress: (ModelDownloadState) -> Unit,
    ) = lockFor(request.modelId).withLock { installExclusively(request, onProgress) }

    private suspend fun installExclusively(
        request: ModelInstallRequest,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        var attempts = 0
        try {
            onProgress(ModelDownloadState.Checking)
            // The id becomes a directory name under modelDirectory, so it is validated before any
            // path is built from it.
            ModelInstallId.requireValid(request.modelId)

            // Prove — not assert — that a hash reaches this function. A multi-GB
            // opaque binary is not installable on faith.
            val expectedSha = when (request.integrityPolicy) {
                IntegrityPolicy.REQUIRED -> request.sha256 ?: throw SecurityException(
                    "Refusing to install '${request.modelId}': the source published no SHA-256 " +
                        "and the integrity policy is REQUIRED. An unverifiable multi-GB binary " +
                        "is not installable.",
                )
            }
            // Reject a structurally invalid pin before any body is trusted.
            requireVerifiableHash(request.modelId, expectedSha)

            // A matching hash makes the install a no-op, so calling install again for the same pin
            // downloads nothing.
            if (isInstalled(request.modelId, expectedSha)) {
                onProgress(ModelDownloadState.Ready)
                return
            }

            // A run of origins may back one pinned hash. Try them in order; a failure
            // that is worth moving on from (transport, HTTP status, rate limit) simply
            // falls through to the next origin, which is also the resume path: the
            // partial is SHA-keyed, so the next origin continues where the last stopped
            // instead of restarting a multi-GB transfer.
            val origins = request.urls.filter { it.isNotBlank() }
            // Blank entries were filtered out above, so a list made only of blanks also ends here.
            if (origins.isEmpty()) {
                throw ModelUnsupportedArtifactException("No download URLs for '${request.modelId}'.")
            }

            for ((index, url) in origins.withIndex()) {
                // One backoff-and-retry per origin, never more: a limited origin earns a
                // single waited attempt, then the next origin gets its turn.
                var rateLimitRetried = false
                while (true) {
                    attempts++
                    try {
                        installFrom(url, request, expectedSha, onProgress)
                        onProgress(ModelDownloadState.Ready)
                        return
                    } catch (e: CancellationException) {
                        // Cooperative cancellation must never be consumed as a download
                        // failure: a cancelled install is not a failed one.
                        throw e
                    } catch (e: Exception) {
                        // A 429/503 that names a short Retry-After is waited out once
                        // before this origin is given up on.
                        val classification = e.toDownloadFailure()
                        // Once this origin has had its one waited retry, retryAfter is forced to
                        // null, so a second rate limit falls through to the next-origin logic
                        // below instead of waiting again.
                        val retryAfter = if (rateLimitRetried) null else e.retryAfterDelayMs()
                        if (classification == DownloadFailure.RateLimited && retryAfter != null) {
                            rateLimitRetried = true
                            Logger.w(
                                "ModelDownloader",
                                "Origin ${index + 1}/${origins.size} rate-limited '${request.modelId}'; " +
                                    "waiting ${retryAfter}ms as it asked before one more attempt.",
                            )
                            delay(retryAfter)
                            continue
                        }
                        // RateLimited counts as retryable across origins. A 429 with no
                        // Retry-After, or one longer than 60 seconds, moves on to the next origin
                        // instead of failing outright.
                        val retryable = classification == DownloadFailure.Transport ||
                            classification == DownloadFailure.HttpStatus ||
                            classification == DownloadFailure.RateLimited
                        // On the last origin even a retryable failure is final and is reported
                        // below.
                        val hasNext = index < origins.lastIndex
                        if (retryable && hasNext) {
                            Logger.w(
                                "ModelDownloader",
                                "Origin ${index + 1}/${origins.size} failed for '${request.modelId}' " +
                                    "($classification): ${e.message} — trying the next one.",
                            )
                            // Leaves the retry loop, and the for loop moves on to the next origin.
                            break
                        }
                        // Integrity / unsupported / final retryable failure: stop here
                        // and report it. A hash mismatch must never install.
                        trackInstallFailed(request.modelId, classification, attempts)
                        onProgress(ModelDownloadState.Error(e.message ?: "Unknown error during download", classification))
                        // Returns instead of falling through, so only one Error is reported per
                        // install.
                        return
                    }
                }
            }
        } catch (e: CancellationException) {
            // Top-level guard: even a cancellation that fires while pinning a hash or
            // staging files must propagate rather than surface as a failed download.
            throw e
        } catch (e: Exception) {
            // Reached only for failures outside the per-origin loop, which are reported with an
            // attempt count of zero.
            trackInstallFailed(request.modelId, e.toDownloadFailure(), 0)
            onProgress(ModelDownloadState.Error(e.message ?: "Unknown error during download", e.toDownloadFailure()))
        }
    }

    /** One origin's worth of work: stage, verify, install. Throws to let the caller try the next origin. */
    private suspend fun installFrom(
        url: String,
        request: ModelInstallRequest,
        expectedSha: String,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        val weightUrl = requireAbsoluteHttps(url)
        requireDeclaredFormat(weightUrl, request)

        val modelDir = File(modelDirectory, request.modelId)
        // A resumable-download directory keyed on the expected hash — NOT on a random
        // per-attempt temp dir — so a killed app can resume instead of restarting.
        val keep = partialDirName(request.modelId, expectedSha)
        // Drop partials for this model that are not for the current hash: the version
        // changed, so those bytes are unusable and would otherwise leak disk forever.
        discardPartials(request.modelId, keepDirName = keep)
        val partialRoot = File(File(modelDirectory, ".partial"), keep)
        // mkdirs returns false when the directory already exists, which is the normal case on
        // resume. Only a path that still isn't a directory is an error.
        if (!partialRoot.mkdirs() && !partialRoot.isDirectory) {
            throw IllegalStateException(
                "Cannot create resumable-download directory at ${partialRoot.absolutePath} — check " +
                    "that ${File(modelDirectory).absolutePath} is a writable directory.",
            )
        }
        val partFile = File(partialRoot, "model.download.part")

        // The timestamp keeps staging directories from colliding. Names start with ".", so
        // localModels never lists them as models.
        val tempDir = File(modelDirectory, ".tmp_extract_${System.currentTimeMillis()}")
        if (!tempDir.mkdirs() && !tempDir.isDirectory) {
            throw IllegalStateException(
                "Cannot create model staging directory at ${tempDir.absolutePath} — check that " +
                    "${File(modelDirectory).absolutePath} is a writable directory.",
            )
        }

        try {
            val headers = requestHeaders(weightUrl, request)
            downloadFileWithResume(weightUrl, partFile, request.sizeBytes, headers, onProgress)
            downloadSiblings(weightUrl, request, tempDir)

            // Verify the merged bytes before an extractor touches them and before they
            // gain a live filename. This path cannot skip the check.
            try {
                requireExpectedMagic(partFile, request, weightUrl)
                onProgress(ModelDownloadState.Verifying)
                // The digest covers the whole part file, including any bytes carried over from an
                // earlier, resumed transfer.
                val actualSha = sha256Hex(partFile)
                if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                    trackIntegrityMismatch(request.modelId, expectedSha, actualSha)
                    throw SecurityException(
                        "SHA-256 mismatch for ${request.modelId}: expected $expectedSha, " +
                            "got $actualSha (${partFile.length()} bytes from $weightUrl). " +
                            "The catalogue pin is wrong, the upstream artefact changed, or the " +
                            "transfer was tampered with — the download was NOT installed.",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The partial is now known-bad; keeping it would only make the next
                // attempt fail again at the same place with a worse message.
                partialRoot.deleteRecursively()
                throw e
            }

            onProgress(ModelDownloadState.Extracting)

            val versionExtractDir = File(tempDir, "extracted")
            versionExtractDir.mkdirs()

            // The weight file is installed as `model.<extension>`; co-staged side files
            // such as a tokenizer or config keep their own names.
            val weightFileName = "model.${request.format.extension}"
            val finalDest = File(versionExtractDir, weightFileName)
            // renameTo can fail, for example across filesystems, so the bytes are copied instead
            // and the source is removed.
            if (!partFile.renameTo(finalDest)) {
                partFile.copyTo(finalDest, overwrite = true)
                partFile.delete()
            }
            // Weights are now in `extracted/`; the resumable partial is spent.
            partialRoot.deleteRecursively()

            // Only plain files are copied, which skips the `extracted` directory itself. Side
            // files are copied after the weights and keep their own names.
            tempDir.listFiles()?.filter { it.isFile }?.forEach { f ->
                f.copyTo(File(versionExtractDir, f.name), overwrite = true)
            }

            // Stamp from what we actually verified, and only after the weight file is
            // real. A version.json must never outlive the bytes it describes.
            if (!finalDest.isFile || finalDest.length() <= 0L) {
                throw ModelUnsupportedArtifactException(
                    "Refusing to stamp '${request.modelId}' as installed: no $weightFileName in " +
                        "${versionExtractDir.absolutePath} after materialisation.",
                )
            }
            writeVersionInfo(versionExtractDir, request, expectedSha, weightFileName, finalDest.length())

            // The old install is removed first because a directory rename cannot replace an
            // existing directory. If the rename still fails, the tree is copied and then deleted.
            if (modelDir.exists()) modelDir.deleteRecursively()
            if (!versionExtractDir.renameTo(modelDir)) {
                modelDir.mkdirs()
                versionExtractDir.copyRecursively(modelDir, overwrite = true)
                versionExtractDir.deleteRecursively()
            }
        } finally {
            tempDir.deleteRecursively()
            // Keep the partial for a resumable attempt; remove it once it is spent.
            if (!partFile.isFile || partFile.length() == 0L) {
                partialRoot.deleteRecursively()
            }
        }
    }

    /** The install lock for [modelId], created on first use. */
    private suspend fun lockFor(modelId: String): Mutex =
        installLocksGuard.withLock { installLocks.getOrPut(modelId) { Mutex() } }

    /** Per-model install locks. Never pruned. */
    private val installLocks = mutableMapOf<String, Mutex>()
    private val installLocksGuard = Mutex()

    /** Interrupted-download reaper: drop any partial staging directory for [modelId] except [keepDirName]. */
    private fun discardPartials(modelId: String, keepDirName: String? = null) {
        val prefix = "${modelId}__"
        File(modelDirectory, ".partial").listFiles().orEmpty()
            .filter {
                // Only names of exactly the prefix plus 12 characters are taken as this model's
                // partials. For model "a" that is "a__" plus 12 characters, 15 in all.
                it.isDirectory &&
                    it.name.length == prefix.length + 12 &&
                    it.name.startsWith(prefix) &&
                    it.name != keepDirName
            }
            .forEach {
                Logger.i("ModelDownloader", "Discarding resumable download '${it.name}' — it is pinned to a different hash.")
                it.deleteRecursively()
            }
    }

    private fun requestHeaders(url: String, request: ModelInstallRequest): Map<String, String> {
        // A throwing token supplier degrades to an anonymous request instead of failing the
        // install. Request headers are added last, so on a key clash they win over the auth
        // headers.
        val token = runCatching { huggingFaceToken() }.getOrNull()
        return HuggingFaceAuth.headersFor(url, token) + request.headers
    }

    /**
     * How long to wait before one more attempt at the same origin, or `null` if we
     * should not.
     *
     * Only `Retry-After` *in seconds* is honoured, and only up to 60 seconds; anything
     * longer means the origin wants us gone: report it and move on.
     */
    private fun Exception.retryAfterDelayMs(): Long? {
        val seconds = (this as? ModelHttpException)?.retryAfterSeconds ?: return null
        // Only whole seconds in 1..60 are honoured. For example, "5" gives 5000 ms, while "0",
        // "61" or an HTTP-date (which parses to null) give null, meaning no wait.
        return if (seconds in 1..60) seconds * 1_000L else null
    }

    /**
     * The proof that is kept, not the millions of bytes. Never call this before the
     * digest has been compared and the answer was *no*.
     */
    private fun trackIntegrityMismatch(modelId: String, expected: String, actual: String) {
        // With no telemetry configured this is a no-op. runCatching keeps a telemetry failure from
        // changing the install outcome.
        val sink = telemetry ?: return
        runCatching {
            sink.track(
                "model_integrity_mismatch",
                mapOf(
                    "model_id" to modelId,
                    // Prefixes only: enough to tell one bad pin from another.
                    "expected_prefix" to expected.lowercase().take(12),
                    "actual_prefix" to actual.lowercase().take(12),
                ),
            )
        }
    }

    /** Reports a failed install to telemetry, if any is configured. */
    private fun trackInstallFailed(modelId: String, cause: DownloadFailure, attempts: Int) {
        val sink = telemetry ?: return
        runCatching {
            sink.track(
                "model_install_failed",
                mapOf("model_id" to modelId, "cause" to cause.name, "attempts" to attempts.toString()),
            )
        }
    }

    private fun requireDeclaredFormat(url: String, request: ModelInstallRequest) {
        val fromUrl = WeightFormat.fromUrl(url)
            ?: throw ModelUnsupportedArtifactException(
                "Refusing '${request.modelId}': '$url' is not one of the installable weight formats " +
                    "(${WeightFormat.entries.joinToString { it.extension }}). .bin/.pt/.pth/.ckpt are " +
                    "pickle-backed — loading one executes code.",
            )
        if (fromUrl != request.format) {
            throw ModelUnsupportedArtifactException(
                "Refusing '${request.modelId}': the request declares ${request.format} but '$url' is $fromUrl.",
            )
        }
    }

    /**
     * Magic bytes are checked on the *transferred* content, never on declared headers.
     * Bodies answered by a 200 from captive portals and broken mirrors are refused here
     * rather than handed to a loader.
     */
    private suspend fun requireExpectedMagic(file: File, request: ModelInstallRequest, url: String) {
        val head = withContext(Dispatchers.IO) { file.readHead() }
        val magic = request.format.magic
        if (magic != null) {
            // A body shorter than the magic sequence counts as a mismatch.
            val matches = head.size >= magic.size && magic.indices.all { head[it] == magic[it] }
            if (!matches) {
                throw ModelUnsupportedArtifactException(
                    "Refusing '${request.modelId}': the body from $url does not start with the " +
                        "${request.format} magic bytes (got ${head.take(magic.size).toHexPreview()}). " +
                        describeHead(head),
                )
            }
            // The markup check below applies only to formats that declare no magic bytes.
            return
        }
        // Formats without magic bytes must at least not be markup.
        if (looksLikeMarkup(head)) {
            throw ModelUnsupportedArtifactException(
                "Refusing '${request.modelId}': the body from $url is an HTML document, not " +
                    "${request.format} weights. ${describeHead(head)}",
            )
        }
    }

    private fun describeHead(head: ByteArray): String = when {
        head.isEmpty() -> "The response was empty."
        looksLikeMarkup(head) -> "That is usually a sign-in or captive-portal page answered with HTTP 200."
        head.decodeToString().trimStart().startsWith("version https://git-lfs") ->
            "That is a git-LFS pointer file — the origin served the pointer, not the object."
        else -> "The origin answered 200 with something else entirely."
    }

    private fun looksLikeMarkup(bytes: ByteArray): Boolean {
        // Only the leading bytes are examined. Binary content that is not valid UTF-8 decodes with
        // replacement characters, so it never matches these prefixes.
        val text = bytes.decodeToString().trimStart().lowercase()
        return text.startsWith("<!doctype") || text.startsWith("<html") || text.startsWith("<?xml")
    }

    private fun List<Byte>.toHexPreview(): String =
        joinToString(" ") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }

    /**
     * Stages optional side files next to the weights: the tokenizer and config beside
     * the weight file, or the request's sibling probes under the repository root. They
     * are fetched with the same headers and size cap, and a missing side file never
     * fails the install.
     */
    private suspend fun downloadSiblings(url: String, request: ModelInstallRequest, tempDir: File) {
        if (request.siblingProbes.isEmpty()) {
            // Without probes, try the tokenizer and config next to the weight file.
            val baseUrl = url.substringBeforeLast("/")
            // For example, ".../resolve/main/sub/model.gguf" looks for
            // ".../resolve/main/sub/tokenizer.json".
            val tokenizerUrl = "$baseUrl/tokenizer.json"
            val configUrl = "$baseUrl/config.json"
            downloadSmallFile(tokenizerUrl, File(tempDir, "tokenizer.json"), requestHeaders(tokenizerUrl, request))
            downloadSmallFile(configUrl, File(tempDir, "config.json"), requestHeaders(configUrl, request))
            return
        }

        val repoRoot = repositoryRootOf(url)
        for (probe in request.siblingProbes) {
            // A leading slash is stripped because repoRoot already ends in "/"; "/config.json" and
            // "config.json" give the same URL.
            val name = probe.trimStart('/')
            // A probe is a catalogue literal, but refuse anything that could walk out
            // of the repository rather than trust that assumption blindly.
            if (name.contains("..")) {
                Logger.w("ModelDownloader", "Ignoring sibling probe with a parent reference: $probe")
                continue
            }
            val siblingUrl = repoRoot + name
            // Only the last path segment names the staged file, so nested probes land flat in
            // tempDir.
            val destination = File(tempDir, name.substringAfterLast('/'))
            downloadSmallFile(siblingUrl, destination, requestHeaders(siblingUrl, request))
        }
    }

    /**
     * The URL up to and including the revision segment after `/resolve/`, or the
     * directory of [url] when there is no such segment.
     */
    private fun repositoryRootOf(url: String): String {
        val marker = "/resolve/"
        val at = url.indexOf(marker)
        if (at < 0) return url.substringBeforeLast('/') + "/"
        val afterRevision = url.indexOf('/', at + marker.length)
        // When nothing follows the revision segment, this falls back to the directory of the URL.
        if (afterRevision < 0) return url.substringBeforeLast('/') + "/"
        return url.substring(0, afterRevision + 1)
    }

    /**
     * Semantic exception mapping, not parsed error strings. Routing and retries depend
     * on this; matching on `message?.contains(...)` would tie behaviour to copy edits.
     */
    private fun Exception.toDownloadFailure(): DownloadFailure = when {
        this is SecurityException -> DownloadFailure.Integrity
        this is ModelUnsupportedArtifactException -> DownloadFailure.Unsupported
        this is ModelUnsupportedFormatException -> DownloadFailure.Unsupported
        // IllegalArgumentException maps to Unsupported, which is not retryable, so it ends the
        // install instead of moving to another origin.
        this is IllegalArgumentException -> DownloadFailure.Unsupported
        // An edge refusing to serve is not the same as failing to connect, and a
        // caller who only wants to wait out the limit needs to tell the two apart.
        this is ModelHttpException && status.isBackoffWorthy() -> DownloadFailure.RateLimited
        this is ModelHttpException -> DownloadFailure.HttpStatus
        else -> DownloadFailure.Transport
    }

    private fun HttpStatusCode.isBackoffWorthy(): Boolean =
        this == HttpStatusCode.TooManyRequests || this == HttpStatusCode.ServiceUnavailable

    suspend fun deleteModel(modelId: String) = withContext(Dispatchers.IO) {
        val ownLock = lockFor(modelId)
        ownLock.withLock {
            File(modelDirectory, modelId).deleteRecursively()
            // Leftover staging directories are cleared here as well, when no other install is running.
            clearStagingIfIdle(ownLock)
            // Otherwise a later install of the same model inherits bytes pinned to a version
            // the user deliberately removed.
            discardPartials(modelId)
        }
    }

    /** Removes staging directories only while every other install lock is free. */
    private suspend fun clearStagingIfIdle(ownLock: Mutex) = installLocksGuard.withLock {
        val others = installLocks.values.filter { it !== ownLock }
        val held = others.filter { it.tryLock() }
        try {
            if (held.size == others.size) {
                File(modelDirectory).listFiles()
                    ?.filter { it.isDirectory && it.name.startsWith(".tmp_extract_") }
                    ?.forEach { it.deleteRecursively() }
            }
        } finally {
            held.forEach { it.unlock() }
        }
    }

    fun localModels(): List<LocalModelInfo> {
        val dir = File(modelDirectory)
        if (!dir.isDirectory) return emptyList()
        return dir.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.mapNotNull { modelDir ->
                val versionFile = File(modelDir, "version.json")
                // A directory with no version.json is not reported as a model.
                if (!versionFile.exists()) return@mapNotNull null
                // A version.json with no weights is a dead install; reporting it as a
                // model is worse than reporting nothing.
                val hasWeights = modelDir.listFiles()
                    ?.any { it.isFile && it.extension.lowercase() in setOf("gguf", "onnx", "bin", "safetensors") }
                    ?: false
                if (!hasWeights) {
                    // Deletion is best-effort; a failure here only leaves the directory in place.
                    runCatching { modelDir.deleteRecursively() }
                    return@mapNotNull null
                }
                try {
                    val info = json.decodeFromString<VersionInfo>(versionFile.readText())
                    LocalModelInfo(
                        id = info.id,
                        version = info.version,
                        modelPath = modelDir.absolutePath,
                        sizeBytes = info.sizeBytes,
                        isReady = true,
                        sha256 = info.sha256,
                        displayName = info.displayName,
                        task = ModelTask.entries.find { it.name == info.task },
                        sourceId = info.sourceId,
                        sourceUrl = info.sourceUrl,
                        license = ModelLicense.entries.find { it.name == info.license } ?: ModelLicense.UNKNOWN,
                        licenseSource = LicenseProvenance.entries.find { it.name == info.licenseSource } ?: LicenseProvenance.UNDECLARED,
                        quantization = info.quantization,
                        integrity = IntegrityPolicy.entries.find { it.name == info.integrity } ?: IntegrityPolicy.REQUIRED,
                        licenseAcceptedAtEpochMs = info.licenseAcceptedAtEpochMs,
                        catalogRevision = info.catalogRevision,
                    )
                } catch (_: Exception) {
                    // An unparseable version.json drops the entry from the list but leaves the
                    // directory on disk.
                    null
                }
            }
            ?: emptyList()
    }

    fun isInstalled(modelId: String, sha256: String): Boolean {
        val versionFile = File(modelDirectory, "$modelId/version.json")
        if (!versionFile.exists()) return false
        return try {
            val info = json.decodeFromString<VersionInfo>(versionFile.readText())
            // A cached model is only current if it was verified against the hash we now
            // ask for. Matching the short id alone would happily serve stale bytes after
            // the catalogue pin moves.
            info.sha256.isNotBlank() && info.sha256.equals(sha256, ignoreCase = true)
        } catch (_: Exception) { false }
    }

    private fun requireAbsoluteHttps(url: String): String {
        if (!url.startsWith("https://")) {
            throw ModelUnsupportedArtifactException("Model URL must be absolute https, was '$url'")
        }
        return url
    }

    /**
     * Resumes a partial `.part` file if present, or starts a new download.
     *
     * This survives app crashes or network blips during multi-GB model pulls.
     */
    private suspend fun downloadFileWithResume(
        url: String,
        partFile: File,
        totalBytes: Long,
        headerMap: Map<String, String>,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        val existingBytes = if (partFile.isFile) partFile.length() else 0L
        if (existingBytes > 0) {
            Logger.i("ModelDownloader", "Resuming a previously interrupted download at ${existingBytes} bytes.")
        }

        val startTime = System.currentTimeMillis()
        onProgress(
            ModelDownloadState.Downloading(
                progress = if (totalBytes > 0) (existingBytes.toFloat() / totalBytes).coerceAtMost(1f) else 0f,
                bytesDownloaded = existingBytes,
                totalBytes = totalBytes,
                speedBps = -1L,
            ),
        )

        httpClient.prepareGet(url) {
            headerMap.forEach { (k, v) -> header(k, v) }
            // With zero existing bytes no Range header is sent and the file is fetched from the
            // start.
            if (existingBytes > 0) header("Range", "bytes=$existingBytes-")
        }.execute { response ->
            receiveResumableBody(response, existingBytes, url, totalBytes, partFile, onProgress, startTime)
        }
    }

    /**
     * Downloads an optional sibling file and never throws, except to propagate
     * cancellation.
     *
     * A side file is never worth losing the multi-GB weights over. The size cap keeps
     * an origin serving something else for this URL from filling the disk.
     */
    private suspend fun downloadSmallFile(url: String, destination: File, headerMap: Map<String, String>) {
        try {
            val statement = httpClient.prepareGet(url) {
                headerMap.forEach { (k, v) -> header(k, v) }
            }
            val bytes = statement.execute { response -> response.receiveSmallBytes(url) }
            // 8_388_608 bytes is 8 MiB (8 × 1024 × 1024).
            if (bytes.size > 8_388_608L) {
                throw ModelUnsupportedArtifactException(
                    "Sibling file at $url is ${bytes.size} bytes, over the 8388608-byte cap.",
                )
            }
            withContext(Dispatchers.IO) { destination.writeSmallFile(bytes) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed sibling must not leave a half-written file behind, because every file in
            // tempDir is later copied into the install.
            destination.delete()
            Logger.w("ModelDownloader", "Optional sibling file skipped (${url}): ${e.message}")
        }
    }

    /** The `Retry-After` header in seconds, or null when it is absent or not a number. */
    internal fun HttpResponse.retryAfterSeconds(): Long? =
        headers["Retry-After"]?.trim()?.toLongOrNull()

    private suspend fun sha256Hex(file: File): String =
        withContext(Dispatchers.IO) { file.sha256Hex() }

    private fun writeVersionInfo(
        modelDir: File,
        request: ModelInstallRequest,
        verifiedSha256: String,
        weightFileName: String,
        actualBytes: Long,
    ) {
        val info = VersionInfo(
            id = request.modelId,
            version = verifiedSha256.take(12),
            // What landed on disk, not what the catalogue guessed: the record must
            // describe the artefact that is actually installed.
            sizeBytes = actualBytes,
            sha256 = verifiedSha256,
            displayName = request.displayName,
            task = request.task.name,
            sourceId = request.sourceId,
            sourceUrl = request.sourceUrl,
            license = request.license.name,
            licenseSource = request.licenseSource.name,
            quantization = request.quantization,
            integrity = request.integrityPolicy.name,
            licenseAcceptedAtEpochMs = request.licenseAcceptedAtEpochMs,
            weightFileName = weightFileName,
        )
        // version.json doubles as the installed marker, so it must be committed
        // last. Write-then-rename means a crash mid-write cannot leave a
        // half-written (and therefore permanently unparseable) file.
        val versionFile = File(modelDir, "version.json")
        val staging = File(modelDir, "version.json.tmp")
        staging.writeText(json.encodeToString(VersionInfo.serializer(), info))
        staging.renameTo(versionFile)
    }
}
