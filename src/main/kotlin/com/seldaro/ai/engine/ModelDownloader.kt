package com.seldaro.ai.engine

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.registry.ModelFormat
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.engine.registry.ModelOrigin
import com.seldaro.ai.engine.registry.QuarantinedModel
import com.seldaro.ai.engine.registry.RegistryLockProvider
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Downloads and installs a model's artefacts (weights + tokenizer + config)
 * from an exact request, verified against its pinned SHA-256.
 *
 * Installs of the same model id are serialised by a per-model [Mutex]; the
 * promotion of a verified install and the removal in [deleteModel] run under
 * the optional cross-process [registryLock]. [beforeDelete] is invoked before
 * an existing install directory is replaced or deleted.
 */
@StabilityInferred(parameters = 0)
class ModelDownloader(
    private val httpClient: HttpClient,
    internal val modelDirectory: String,
    private val huggingFaceToken: () -> String? = { null },
    private val telemetry: Telemetry? = null,
    private val beforeDelete: suspend (modelId: String) -> Unit = {},
    private val registryLock: RegistryLockProvider? = null,
) {
    private val json: Json = VersionJson

    /** The quarantine list of the last scan, refreshed by every [localModels]. */
    @Volatile
    var lastQuarantined: List<QuarantinedModel> =
        emptyList()
        private set

    /**
     * Per-model install locks, created on first use behind [installLocksGuard].
     * Entries are never removed, so a waiter never holds a lock object that was replaced.
     */
    private val installLocks = mutableMapOf<String, Mutex>()
    private val installLocksGuard = Mutex()

    /**
     * Downloads, partial-first: bytes stream to
     * `models/.partial/<id>__<sha12>/model.download.part` and resume with an HTTP
     * `Range` request when that file already holds bytes. The SHA-256 is verified
     * **before** anything is staged or promoted: a mismatched file is deleted and
     * never installed. The verified file is then staged and promoted under the
     * registry lock. Installs of the same model id are serialised.
     */
    suspend fun install(
        request: ModelInstallRequest,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        // The per-model lock is held for the whole install, including every origin, each backoff
        // delay and the promotion.
        lockFor(request.modelId).withLock {
            installExclusively(request, onProgress)
        }
    }

    private suspend fun installExclusively(
        request: ModelInstallRequest,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        try {
            // `null` means there is nothing to fetch: a matching install already
            // exists and `Ready` has been reported.
            val (expectedSha, failedUrls) = prepareInstall(request, onProgress) ?: return
            // Multi-origin: an origin that fails for a transport, HTTP-status or
            // rate-limit reason is followed by the next URL. Integrity and policy
            // refusals end the install immediately.
            var attempts = 0
            var lastFailure: Exception? = null
            urls@ for ((index, url) in failedUrls.withIndex()) {
                // One retry per URL when a rate-limited origin asked for a short backoff.
                var rateLimitRetried = false
                while (true) {
                    attempts++
                    try {
                        installFrom(url, request, expectedSha, onProgress)
                        // Ready is reported only after promotion has returned. Any exception
                        // before that leads to rotation or to the failure report.
                        onProgress(ModelDownloadState.Ready)
                        return
                    } catch (e: CancellationException) {
                        throw e // cancellation must propagate, not rotate
                    } catch (e: Exception) {
                        lastFailure = e
                        val cause = toDownloadFailure(e)
                        // After this URL's single rate-limit retry is used, backoff stays null. A
                        // second 429/503 from the same origin therefore rotates instead of waiting
                        // again.
                        val backoff = if (rateLimitRetried) null else retryAfterDelayMs(e)
                        if (cause == DownloadFailure.RateLimited && backoff != null) {
                            rateLimitRetried = true
                            Logger.w(
                                "ModelDownloader",
                                "Origin ${index + 1}/${failedUrls.size} rate-limited '${request.modelId}'; waiting ${backoff}ms as it asked before one more attempt.",
                            )
                            delay(backoff)
                            continue
                        }
                        // RateLimited also appears here because a 429/503 with no usable
                        // Retry-After, or a repeat one, moves on to the next origin.
                        val rotatable =
                            cause == DownloadFailure.Transport ||
                                cause == DownloadFailure.HttpStatus ||
                                cause == DownloadFailure.RateLimited
                        // Integrity and Unsupported failures end the loop at once. A rotatable
                        // failure on the last URL also ends it, and lastFailure is then reported
                        // together with the attempt count.
                        if (!rotatable || index == failedUrls.lastIndex) break@urls
                        Logger.w(
                            "ModelDownloader",
                            "Origin ${index + 1}/${failedUrls.size} failed for '${request.modelId}' ($cause): ${e.message} — trying the next one.",
                        )
                        continue@urls
                    }
                }
            }
            reportFailure(
                request.modelId,
                onProgress,
                failure = lastFailure ?: IllegalStateException("Install produced no result"),
                attempts = attempts,
            )
        } catch (e: CancellationException) {
            throw e // a parent-scope cancellation must propagate
        } catch (e: Exception) {
            // Failures raised before the URL loop, such as an invalid id, a missing SHA-256 or no
            // URLs, are reported with zero attempts.
            reportFailure(request.modelId, onProgress, e, attempts = 0)
        }
    }

    /**
     * The refusals shared by every attempt and every origin: the install-id
     * check, the integrity policy, and the already-installed short-circuit.
     * Returns the expected hash and the non-blank URL list, or `null` when a
     * matching install already exists (`Ready` is reported).
     */
    private suspend fun prepareInstall(
        request: ModelInstallRequest,
        onProgress: (ModelDownloadState) -> Unit,
    ): Pair<String, List<String>>? {
        onProgress(ModelDownloadState.Checking)
        ModelInstallId.requireValid(request.modelId)

        // A REQUIRED policy refuses a request without a SHA-256 before any network byte.
        val expectedSha =
            when (request.integrityPolicy) {
                IntegrityPolicy.REQUIRED -> {
                    val sha =
                        request.sha256
                            ?: throw SecurityException(
                                "Refusing to install '${request.modelId}': the source published no SHA-256 and " +
                                    "the integrity policy is REQUIRED. An unverifiable multi-GB binary is not installable.",
                            )
                    requireVerifiableHash(request.modelId, sha)
                    sha
                }
            }

        // This check runs before the URL list is examined, so a request with no usable URLs still
        // reports Ready when a matching install exists.
        if (isInstalled(request.modelId, expectedSha)) {
            onProgress(ModelDownloadState.Ready)
            return null
        }
        val failedUrls = request.urls.filter { it.isNotBlank() }
        if (failedUrls.isEmpty()) {
            throw ModelUnsupportedArtifactException("No download URLs for '${request.modelId}'.")
        }
        return expectedSha to failedUrls
    }

    /**
     * One install attempt against one origin: download (partial-first, Range
     * resumable) → fetch sibling files → verify the SHA-256 *before* anything is
     * staged → stage (weights, siblings, metadata) → promote. The partial
     * directory is keyed on the expected hash, so a retry resumes rather than
     * restarts; it is removed once it no longer holds any bytes.
     */
    private suspend fun installFrom(
        url: String,
        request: ModelInstallRequest,
        expectedSha: String,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        val url = requireAbsoluteHttps(url)
        requireDeclaredFormat(url, request)
        val modelDir = File(modelDirectory, request.modelId)
        // Only an exact id + hash match may be resumed; partials pinned to another hash go.
        discardPartials(request.modelId, keep = partialDirName(request.modelId, expectedSha))
        val partialDir =
            File(
                File(modelDirectory, PARTIAL_ROOT_NAME),
                partialDirName(request.modelId, expectedSha),
            )
        // mkdirs returns false when the directory already exists, so isDirectory separates reuse
        // from a real failure.
        if (!partialDir.mkdirs() && !partialDir.isDirectory) {
            error(
                "Cannot create resumable-download directory at ${partialDir.absolutePath} — " +
                    "check that ${File(modelDirectory).absolutePath} is a writable directory.",
            )
        }
        val partFile = File(partialDir, PARTIAL_FILE_NAME)
        // Per-attempt staging dir; always removed when the attempt ends.
        val tempDir = File(modelDirectory, ".tmp_extract_" + System.currentTimeMillis())
        if (!tempDir.mkdirs() && !tempDir.isDirectory) {
            error(
                "Cannot create model staging directory at ${tempDir.absolutePath} — " +
                    "check that ${File(modelDirectory).absolutePath} is a writable directory.",
            )
        }
        try {
            val artifactWeightSize = request.sizeBytes
            // The HuggingFace credential (see [HuggingFaceAuth]) plus the request's
            // declared headers, which win on a name clash.
            val authHeaders = requestHeaders(url, request)

            downloadFileWithResume(
                url = url,
                partFile = partFile,
                totalBytes = artifactWeightSize,
                headers = authHeaders,
                onProgress = onProgress,
            )
            // Tokenizer, config and declared sibling files go straight into tempDir.
            downloadSiblings(url, request, tempDir)

            // Verify before anything reaches extracted/: a corrupt or tampered
            // download never becomes installable. A failed partial is discarded
            // (see [verifyPartial]) so the retry re-downloads clean bytes.
            verifyPartial(partFile, partialDir, request, expectedSha, url, onProgress)

            onProgress(ModelDownloadState.Extracting)
            val extractDir = File(tempDir, "extracted")
            extractDir.mkdirs()
            // Named by the declared [request.format] the URL was checked against.
            val weightFileName = "model.${request.format.extension}"
            val targetFile = File(extractDir, weightFileName)

            // Move the verified partial into staging by rename; copy + delete only
            // when the rename fails (e.g. across filesystems).
            if (!partFile.renameTo(targetFile)) {
                partFile.copyTo(targetFile, overwrite = true)
                partFile.delete()
            }
            // After the move, partFile no longer exists, so the checks after the try block find
            // nothing left to keep.
            partialDir.deleteRecursively()

            // Sibling files downloaded into tempDir go next to the weights.
            tempDir.listFiles()?.filter { it.isFile }?.forEach { file ->
                file.copyTo(File(extractDir, file.name), overwrite = true)
            }

            // Refuse to stamp a directory as an installed model when its weights
            // never landed in `extracted/`.
            if (!targetFile.isFile || targetFile.length() <= 0L) {
                throw ModelUnsupportedArtifactException(
                    "Refusing to stamp '${request.modelId}' as installed: no $weightFileName " +
                        "in ${extractDir.absolutePath} after materialisation.",
                )
            }

            // version.json is written into extractDir before promotion, so it moves together with
            // the weights. isInstalled later reads it from the model directory.
            writeVersionInfo(extractDir, request, expectedSha, weightFileName, targetFile.length())

            promote(extractDir, modelDir, request.modelId)
        } catch (e: Throwable) {
            tempDir.deleteRecursively()
            // A partial that still holds bytes is kept for a later Range resume.
            if (!partFile.isFile || partFile.length() == 0L) partialDir.deleteRecursively()
            throw e
        }
        tempDir.deleteRecursively()
        if (!partFile.isFile || partFile.length() == 0L) partialDir.deleteRecursively()
    }

    /**
     * Checks the partial's magic bytes and SHA-256. Any failure other than
     * cancellation discards the partial directory so the retry re-downloads clean
     * bytes; a `CancellationException` is rethrown and keeps it for resuming.
     */
    private suspend fun verifyPartial(
        partFile: File,
        partialDir: File,
        request: ModelInstallRequest,
        expectedSha: String,
        url: String,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        try {
            // The file head must match the declared format.
            requireExpectedMagic(partFile, request, url)
            onProgress(ModelDownloadState.Verifying)
            val actualSha = sha256Hex(partFile)
            // The comparison ignores case, so a pin written in either hex case matches.
            if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                trackIntegrityMismatch(request.modelId, expectedSha, actualSha)
                throw SecurityException(
                    "SHA-256 mismatch for ${request.modelId}: expected $expectedSha, got " +
                        "$actualSha (${partFile.length()} bytes from $url). The catalogue pin is " +
                        "wrong, the upstream artefact changed, or the transfer was tampered " +
                        "with — the download was NOT installed.",
                )
            }
        } catch (e: CancellationException) {
            throw e // keep the partial for resuming
        } catch (e: Exception) {
            // Every non-cancellation failure, including a magic or hash mismatch, removes the
            // partial. The next attempt, even against another origin, then starts from byte 0 with
            // no Range header.
            partialDir.deleteRecursively()
            throw e
        }
    }

    /**
     * Moves the staged install into place. An existing install directory is
     * announced through [beforeDelete] first; the promotion itself runs under
     * the registry lock.
     */
    private suspend fun promote(
        extractDir: File,
        modelDir: File,
        modelId: String,
    ) {
        // beforeDelete runs before the registry lock is taken, and only when an install directory
        // already exists.
        if (modelDir.exists()) beforeDelete(modelId)
        withRegistryLock { promoteUnderLock(modelDir, modelId, extractDir) }
    }

    /** Process registry lock around [block] — `null` (no store) runs unguarded. */
    private suspend fun <T> withRegistryLock(block: suspend () -> T): T {
        // With no provider, the block runs directly. Installs of one id are still serialised by
        // the per-model Mutex, but only within this instance.
        val lock = registryLock ?: return block()
        return lock.withLock(block)
    }

    // installLocks is a plain map; the guard Mutex makes getOrPut atomic, so two callers for one
    // id always get the same Mutex.
    private suspend fun lockFor(modelId: String): Mutex =
        installLocksGuard.withLock { installLocks.getOrPut(modelId) { Mutex() } }

    /**
     * Deletes the model's partial-download directories except the one named
     * [keep] (the directory the current attempt may resume into; null = all).
     */
    private fun discardPartials(
        modelId: String,
        keep: String? = null,
    ) {
        val prefix = "${modelId}__"
        // A partial dir is `<id>__` plus 12 characters; a longer name sharing the
        // prefix belongs to a different id.
        val expectedLength = prefix.length + PARTIAL_SHA_PREFIX_LENGTH
        File(modelDirectory, PARTIAL_ROOT_NAME).listFiles()
            ?.filter {
                // The exact length keeps other ids safe. For id "a" the name is "a__" plus 12
                // characters, 15 in all. Id "a__b" gives 18-character names, which also start with
                // "a__" and must not be deleted here.
                it.isDirectory && it.name.length == expectedLength &&
                    it.name.startsWith(prefix) && it.name != keep
            }?.forEach {
                Logger.i(
                    "ModelDownloader",
                    "Discarding resumable download '${it.name}' — it is pinned to a different hash.",
                )
                it.deleteRecursively()
            }
    }

    /**
     * Request headers for an artifact fetch: the HuggingFace headers for [url]
     * (see [HuggingFaceAuth]), then the request's declared
     * [ModelInstallRequest.headers], which win on a name clash. The token provider
     * is consulted on every call; a throwing provider counts as no token.
     */
    private fun requestHeaders(
        url: String,
        request: ModelInstallRequest,
    ): Map<String, String> {
        // A provider that throws is treated as if it had returned no token.
        val token = runCatching { huggingFaceToken() }.getOrNull()
        // With Map plus, entries on the right replace those on the left, so a request header
        // overrides a HuggingFace header of the same name.
        return HuggingFaceAuth.headersFor(url, token) + request.headers
    }

    /**
     * The backoff a rate-limited response asked for via `Retry-After`, in
     * milliseconds — only when it is between 1 and 60 seconds; anything else is
     * `null`, so the caller rotates to the next origin instead of waiting.
     */
    private fun retryAfterDelayMs(e: Exception): Long? {
        val seconds = (e as? ModelHttpException)?.retryAfterSeconds ?: return null
        // The range is checked before multiplying, so the result is at most 60000. For example,
        // Retry-After: 30 gives 30000 ms, while 0 or 120 gives null.
        return if (seconds > 0L && seconds <= 60L) seconds * 1000L else null
    }

    /**
     * Reports a SHA-256 mismatch. Only the model id and 12-character digest
     * prefixes are attached. No-op when telemetry isn't wired; telemetry failures
     * are swallowed.
     */
    private fun trackIntegrityMismatch(
        modelId: String,
        expected: String,
        actual: String,
    ) {
        val sink = telemetry ?: return
        runCatching {
            sink.track(
                "model_integrity_mismatch",
                mapOf(
                    "model_id" to modelId,
                    "expected_prefix" to expected.lowercase().take(12),
                    "actual_prefix" to actual.lowercase().take(12),
                ),
            )
        }
    }

    /**
     * Reports a failed install with its failure class and the number of attempts
     * made. No-op when telemetry isn't wired; telemetry failures are swallowed.
     */
    private fun trackInstallFailed(
        modelId: String,
        cause: DownloadFailure,
        attempts: Int,
    ) {
        val sink = telemetry ?: return
        runCatching {
            sink.track(
                "model_install_failed",
                mapOf(
                    "model_id" to modelId,
                    "cause" to cause.name,
                    "attempts" to attempts.toString(),
                ),
            )
        }
    }

    /** The terminal-failure reporter: telemetry + the UI error state. */
    private fun reportFailure(
        modelId: String,
        onProgress: (ModelDownloadState) -> Unit,
        failure: Exception,
        attempts: Int,
    ) {
        trackInstallFailed(modelId, toDownloadFailure(failure), attempts)
        onProgress(
            ModelDownloadState.Error(
                failure.message ?: "Unknown error during download",
                toDownloadFailure(failure),
            ),
        )
    }

    /** The URL must end in one of the installable weight formats, and that format
     * must be the one the request declares. */
    private fun requireDeclaredFormat(
        url: String,
        request: ModelInstallRequest,
    ) {
        val urlFormat =
            WeightFormat.fromUrl(url)
                ?: throw ModelUnsupportedArtifactException(
                    "Refusing '${request.modelId}': '$url' is not one of the installable weight formats " +
                        "(${WeightFormat.entries.joinToString { it.extension }}). .bin/.pt/.pth/.ckpt are " +
                        "pickle-backed — loading one executes code.",
                )
        if (urlFormat != request.format) {
            throw ModelUnsupportedArtifactException(
                "Refusing '${request.modelId}': the request declares ${request.format} but " +
                    "'$url' is $urlFormat.",
            )
        }
    }

    /**
     * The file head must agree with the *expected* format: formats with a magic
     * must start with it; a format without one is only refused when the body is
     * markup instead of weights.
     */
    private suspend fun requireExpectedMagic(
        file: File,
        request: ModelInstallRequest,
        url: String,
    ) {
        val head = withContext(Dispatchers.IO) { file.readHead(MAGIC_PROBE_BYTES) }
        val expected = request.format.magic
        if (expected != null) {
            // A head shorter than the magic counts as a mismatch; an empty body, for example, is
            // always refused.
            val matches = head.size >= expected.size && expected.indices.all { head[it] == expected[it] }
            if (!matches) {
                throw ModelUnsupportedArtifactException(
                    "Refusing '${request.modelId}': the body from $url does not start with the ${request.format} " +
                        "magic bytes (got ${toHexPreview(head.take(expected.size))}). ${describeHead(head)}",
                )
            }
            return
        }
        if (head.looksLikeMarkup()) {
            throw ModelUnsupportedArtifactException(
                "Refusing '${request.modelId}': the body from $url is an HTML document, not " +
                    "${request.format} weights. ${describeHead(head)}",
            )
        }
    }

    private fun describeHead(head: ByteArray): String =
        when {
            head.isEmpty() -> "The response was empty."
            head.looksLikeMarkup() ->
                "That is usually a sign-in or captive-portal page answered with HTTP 200."
            head.decodeToString().trimStart().startsWith("version https://git-lfs") ->
                "That is a git-LFS pointer file — the origin served the pointer, not the object."
            else -> "The origin answered 200 with something else entirely."
        }

    private fun ByteArray.looksLikeMarkup(): Boolean {
        val head = decodeToString().trimStart().lowercase()
        return head.startsWith("<!doctype") ||
            head.startsWith("<html") ||
            head.startsWith("<?xml")
    }

    // Each byte is masked to 0..255 first, so the byte -1 is shown as "ff" instead of a negative
    // value.
    private fun toHexPreview(bytes: List<Byte>): String =
        bytes.joinToString(" ") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

    /** Fetches the sidecar files into [tempDir]. Declared [ModelInstallRequest.siblingProbes]
     * are fetched from the weight file's repository root; a request without any
     * gets the tokenizer + config pair next to its own URL. Probes containing a
     * parent reference are ignored. */
    private suspend fun downloadSiblings(
        url: String,
        request: ModelInstallRequest,
        tempDir: File,
    ) {
        if (request.siblingProbes.isEmpty()) {
            // With no probes declared, tokenizer.json and config.json are fetched from the weight
            // URL's own directory. For example, .../main/model.gguf gives .../main/tokenizer.json.
            val baseUrlPrefix = url.substringBeforeLast('/')
            val tokUrl = "$baseUrlPrefix/tokenizer.json"
            val configUrl = "$baseUrlPrefix/config.json"
            downloadSmallFile(tokUrl, File(tempDir, "tokenizer.json"), requestHeaders(tokUrl, request))
            downloadSmallFile(configUrl, File(tempDir, "config.json"), requestHeaders(configUrl, request))
            return
        }
        val repoRoot = repositoryRootOf(url)
        for (relative in request.siblingProbes) {
            val trimmed = relative.trimStart('/')
            // Any ".." in the path is skipped, even one inside a file name such as "a..b".
            if (trimmed.contains("..")) {
                Logger.w("ModelDownloader", "Ignoring sibling probe with a parent reference: $relative")
                continue
            }
            val siblingUrl = repoRoot + trimmed
            // Only the last path segment is kept, so "onnx/config.json" is stored as
            // tempDir/config.json.
            val target = File(tempDir, trimmed.substringAfterLast('/'))
            downloadSmallFile(siblingUrl, target, requestHeaders(siblingUrl, request))
        }
    }

    /** HF file URLs are `<origin>/<org>/<repo>/resolve/<revision>/<file>`: the
     * repository root is everything up to and including the slash after the
     * revision. URLs without that shape fall back to the URL's own containing
     * directory (trailing slash included). */
    private fun repositoryRootOf(url: String): String {
        val marker = "/resolve/"
        val idx = url.indexOf(marker)
        // With no "/resolve/" marker, the root is the URL's own directory with a trailing slash.
        if (idx < 0) return url.substringBeforeLast('/') + "/"
        val afterRevision = url.indexOf('/', idx + marker.length)
        if (afterRevision < 0) return url.substringBeforeLast('/') + "/"
        return url.substring(0, afterRevision + 1)
    }

    // Order matters: the 429/503 test must come before the generic ModelHttpException branch, or a
    // rate-limited origin would never get its backoff. An IllegalStateException, such as the one
    // from error() when a directory cannot be created, falls to Transport and so rotates to the
    // next origin.
    private fun toDownloadFailure(e: Exception): DownloadFailure =
        when {
            e is SecurityException -> DownloadFailure.Integrity
            e is ModelUnsupportedArtifactException -> DownloadFailure.Unsupported
            e is ModelUnsupportedFormatException -> DownloadFailure.Unsupported
            e is IllegalArgumentException -> DownloadFailure.Unsupported
            // 429 / 503 are their own class so the caller can honour a requested backoff.
            e is ModelHttpException && e.status.isBackoffWorthy() -> DownloadFailure.RateLimited
            e is ModelHttpException -> DownloadFailure.HttpStatus
            else -> DownloadFailure.Transport
        }

    private fun HttpStatusCode.isBackoffWorthy(): Boolean =
        this == HttpStatusCode.TooManyRequests ||
            this == HttpStatusCode.ServiceUnavailable

    /**
     * Deletes the locally installed artefacts for [modelId].
     *
     * Calls [beforeDelete] first, then removes the install directory under the
     * registry lock. Also reaps any `.tmp_extract_*` / `.tmp_delete_*` staging
     * directories and the `.partial/<id>__*` resume dirs of this id.
     */
    suspend fun deleteModel(modelId: String): ModelDeleteResult {
        // The model's install lock is held, so a running install of it ends before the delete.
        val ownLock = lockFor(modelId)
        val outcome = ownLock.withLock {
            // beforeDelete runs even when nothing is installed for modelId.
            beforeDelete(modelId)
            val removal =
                withRegistryLock {
                    withContext(Dispatchers.IO, ModelDownloaderRemoveInstall(this, modelId))
                }
            // Staging and partial dirs are reaped whatever the outcome was.
            withContext(Dispatchers.IO) {
                clearStagingIfIdle(ownLock)
                discardPartials(modelId)
            }
            removal
        }
        return when (outcome) {
            InstallDirRemoval.Absent -> ModelDeleteResult.NotInstalled
            InstallDirRemoval.Removed -> ModelDeleteResult.Deleted
            is InstallDirRemoval.InUse ->
                ModelDeleteResult.Failed(
                    "delete_failed_file_in_use",
                    outcome.message,
                    outcome.leftovers,
                )
        }
    }

    /** Reaps the staging directories of every model, only while every other install lock is free. */
    private suspend fun clearStagingIfIdle(ownLock: Mutex) = installLocksGuard.withLock {
        val others = installLocks.values.filter { it !== ownLock }
        val held = others.filter { it.tryLock() }
        try {
            if (held.size == others.size) {
                File(modelDirectory)
                    .listFiles()
                    ?.filter {
                        it.isDirectory &&
                            (
                                it.name.startsWith(".tmp_extract_") ||
                                    it.name.startsWith(DELETE_STAGING_PREFIX)
                            )
                    }?.forEach { deleteTreeChecked(it) }
            }
        } finally {
            held.forEach { it.unlock() }
        }
    }

    fun localModels(): List<LocalModelInfo> {
        val scan = ModelDirectoryScan.scan(File(modelDirectory))
        // Surface quarantined entries for operator visibility.
        lastQuarantined = scan.quarantined
        return scan.installs.map { it.toLocalModelInfo() }
    }

    private fun ScannedInstall.toLocalModelInfo(): LocalModelInfo {
        val modelId = info.id
        val version = info.version
        val sha256 = info.sha256
        val sizeBytes = info.sizeBytes
        val installPath = dir.absolutePath
        return LocalModelInfo(
            id = modelId,
            version = version,
            path = installPath,
            sizeBytes = sizeBytes,
            isReady = weightsPresent,
            sha256 = sha256,
            displayName = info.displayName,
            task = ModelTask.entries.firstOrNull { it.name == info.task },
            sourceId = info.sourceId,
            sourceUrl = info.sourceUrl,
            license = ModelLicense.entries.firstOrNull { it.name == info.license } ?: ModelLicense.UNKNOWN,
            licenseSource =
                LicenseProvenance.fromPersisted(info.licenseSource),
            quantization = info.quantization,
            integrity =
                IntegrityPolicy.entries.firstOrNull { it.name == info.integrity }
                    ?: IntegrityPolicy.REQUIRED,
            licenseAcceptedAtEpochMs = info.licenseAcceptedAtEpochMs,
            catalogRevision = info.catalogRevision,
            kind = ModelKind.fromWire(info.kind),
            origin = info.origin?.let { ModelOrigin.fromWire(it) },
            format = info.format?.let { ModelFormat.fromWire(it) },
            shards = info.shards.map { it.name },
        )
    }

    fun isInstalled(
        modelId: String,
        sha256: String,
    ): Boolean {
        val file = File(modelDirectory, "$modelId/version.json")
        if (!file.exists()) return false
        return try {
            val info = json.decodeFromString<VersionInfo>(file.readText())
            // A blank stored hash never counts as installed, even when a blank hash is passed in.
            info.sha256.isNotBlank() && info.sha256.equals(sha256, ignoreCase = true)
        } catch (
            @Suppress("SwallowedException") e: Exception,
        ) {
            // An unreadable version.json counts as not installed.
            false
        }
    }

    /** Refuses any model URL that is not absolute `https://`. */
    private fun requireAbsoluteHttps(url: String): String {
        if (!url.startsWith("https://")) {
            throw ModelUnsupportedArtifactException("Model URL must be absolute https, was '$url'")
        }
        return url
    }

    /**
     * Streams the body of [url] to [partFile]. When [partFile] already holds
     * bytes, the request carries `Range: bytes=N-` to resume from there, and the
     * first [ModelDownloadState.Downloading] report accounts for them.
     */
    private suspend fun downloadFileWithResume(
        url: String,
        partFile: File,
        totalBytes: Long,
        headers: Map<String, String>,
        onProgress: (ModelDownloadState) -> Unit,
    ) {
        // A missing part file counts as zero bytes, so the first attempt sends no Range header.
        val existingBytes = if (partFile.isFile) partFile.length() else 0L
        if (existingBytes > 0L) {
            Logger.i("ModelDownloader", "Resuming a previously interrupted download at $existingBytes bytes.")
        }

        val downloadStartMs = System.currentTimeMillis()
        // The fraction is capped at 1. For example, 500 of 2000 bytes gives 0.25, and an unknown
        // total (0 or less) gives 0.
        onProgress(
            ModelDownloadState.Downloading(
                if (totalBytes > 0L) (existingBytes.toFloat() / totalBytes).coerceAtMost(1f) else 0f,
                existingBytes,
                totalBytes,
                -1L,
            ),
        )

        httpClient.prepareGet(url) {
            headers.forEach { (name, value) -> this.header(name, value) }
            // The Range header is open-ended and is added after the declared headers. With 1048576
            // bytes on disk it reads "bytes=1048576-".
            if (existingBytes > 0L) header("Range", "bytes=$existingBytes-")
        }.execute(downloadBody(existingBytes, url, totalBytes, partFile, onProgress, downloadStartMs))
    }

    /**
     * Fetches a small auxiliary file ([tokenizer.json]/[config.json]) into
     * [destination]. Best-effort: any failure other than cancellation deletes
     * [destination], is logged and skipped.
     */
    private suspend fun downloadSmallFile(
        url: String,
        destination: File,
        headers: Map<String, String>,
    ) {
        try {
            val bytes =
                httpClient.prepareGet(url) {
                    headers.forEach { (name, value) -> this.header(name, value) }
                }.execute(smallBytesReader(url))
            // Sibling files are buffered in memory, so their size is capped.
            if (bytes.size > 8_388_608L) {
                throw ModelUnsupportedArtifactException(
                    "Sibling file at $url is ${bytes.size} bytes, over the 8388608-byte cap.",
                )
            }
            withContext(Dispatchers.IO) { writeSibling(destination, bytes) }
        } catch (e: CancellationException) {
            throw e // a parent-scope cancellation must propagate
        } catch (e: Exception) {
            // Deleting destination keeps a partly written sibling from being copied into
            // extracted/.
            destination.delete()
            Logger.w("ModelDownloader", "Optional sibling file skipped ($url): ${e.message}")
        }
    }

    /** The `Retry-After` header in delta-seconds form; an HTTP-date or a missing
     * header gives null. */
    internal fun retryAfterSeconds(response: HttpResponse): Long? = response.headers["Retry-After"]?.trim()?.toLongOrNull()

    private suspend fun sha256Hex(file: File): String = withContext(Dispatchers.IO) { ModelDownloaderSha256(file)(this) }

    private fun downloadBody(
        existingBytes: Long,
        url: String,
        totalBytes: Long,
        partFile: File,
        onProgress: (ModelDownloadState) -> Unit,
        startMs: Long,
    ): suspend (HttpResponse) -> Unit =
        ResumableBodyHandler(existingBytes, url, this, totalBytes, partFile, onProgress, startMs)::invoke

    private fun smallBytesReader(url: String): suspend (HttpResponse) -> ByteArray = ReadSmallFileBytes(url, this)::invoke

    private suspend fun writeSibling(destination: File, bytes: ByteArray) = WriteSmallFile(destination, bytes)()

    private suspend fun promoteUnderLock(modelDir: File, modelId: String, extractDir: File) =
        ModelDownloaderPromote(modelDir, this, modelId, extractDir)()

    private fun writeVersionInfo(
        modelDir: File,
        request: ModelInstallRequest,
        verifiedSha256: String,
        weightFileName: String,
        actualBytes: Long,
    ) {
        val info =
            VersionInfo(
                id = request.modelId,
                version = verifiedSha256.take(12),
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
                weightFile = weightFileName,
                // Origin from the request's source id; a downloaded install is a
                // managed model in the format it was installed as.
                origin = ModelOrigin.fromDownloadSourceId(request.sourceId).wire,
                kind = ModelKind.MODEL.wire,
                format = request.format.toModelFormat().wire,
                location = ModelLocation.MANAGED.wire,
                registeredAtEpochMs = System.currentTimeMillis(),
            )
        writeVersionJson(modelDir, info)
    }

    private fun WeightFormat.toModelFormat(): ModelFormat =
        when (this) {
            WeightFormat.GGUF -> ModelFormat.GGUF
            WeightFormat.ONNX -> ModelFormat.ONNX
            WeightFormat.SAFETENSORS -> ModelFormat.SAFETENSORS
        }
}
