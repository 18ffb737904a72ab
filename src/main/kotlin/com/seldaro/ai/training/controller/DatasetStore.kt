package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.PathDecision
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.platform.redact
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.FeedbackDatasetExporter
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.trainingJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Content-addressed dataset store with integrity verification. A dataset is one JSONL file plus
 * `manifest.json` under `datasets/<id>/`; its id is derived from the content hash, so an upload that
 * matches an existing dataset returns it without re-storing.
 *
 * Content is streamed to disk with SHA-256 computed over the stream, and the cap is enforced as
 * the bytes arrive, so an oversized, wrong-hash, or malformed upload is rejected without storing
 * anything. Rows are sniffed for shape (one JSON object per line) but never validated against a
 * schema.
 */
class DatasetStore(
    private val layout: TrainingLayout,
    private val store: TrainingJobStore,
    private val feedback: ModelFeedbackStore,
    private val registry: LocalModelRegistry,
    private val pathPolicy: () -> PathPolicy,
    private val clock: () -> Long = { System.currentTimeMillis() },
    val capBytes: Long = DEFAULT_CAP_BYTES,
) {
    // Lazy, so the lock is only created on first use.
    private val lock by lazy { CrossProcessFileLock(layout.datasetsLock) }

    // Falls back to the on-disk manifest without writing it to the store, so list() may omit a
    // dataset that get() finds.
    suspend fun get(id: String): DatasetInfo? = store.dataset(id) ?: fromManifest(id)

    suspend fun list(): List<DatasetInfo> = store.datasets()

    /** The dataset's data file. */
    fun dataFile(id: String): File = File(File(layout.datasetsDir, id), DATA_FILE)

    // ---- Add paths ----

    /**
     * Ingest a JSONL file already on the machine running the controller, as a copy into the
     * store — the original path is checked by [PathPolicy] first. A `.json` array is normalised
     * to JSONL (one row per element) before it is hashed.
     */
    suspend fun addFromPath(hostPath: String, formatHint: String? = null): DatasetInfo {
        val real = when (val decision = pathPolicy().check(hostPath)) {
            is PathDecision.Allowed -> File(decision.realPath)
            is PathDecision.Refused -> throw TrainingException(
                code = decision.code,
                message = decision.message,
                status = if (decision.code == "path_not_found_on_host") 404 else 403,
            )
        }
        if (!real.isFile) {
            throw TrainingException("dataset_invalid", "$hostPath is not a file", status = 422)
        }
        val name = real.name
        val lower = name.lowercase()
        if (!lower.endsWith(".jsonl") && !lower.endsWith(".json")) {
            throw TrainingException(
                "dataset_invalid",
                "datasets must be .jsonl or .json files ($name)",
                status = 422,
            )
        }
        // Checked on the file size so an oversized file is refused before it is read. A `.json`
        // file is read whole into memory after this check.
        if (real.length() > capBytes) {
            throw TrainingException(
                "upload_too_large",
                "$name is ${real.length()} bytes; the dataset cap is $capBytes bytes",
                status = 413,
            )
        }
        return if (lower.endsWith(".json")) {
            // The normalised JSONL can differ in length from the file, so no declared length is
            // passed for it.
            val jsonl = withContext(Dispatchers.IO) { jsonArrayToJsonl(real) }
            ingest(name, flowOf(jsonl.toByteArray()), null, null, "path", null, formatHint)
        } else {
            // Passing the file size means a file that grows while being read fails with a 409
            // instead of being stored truncated.
            ingest(name, fileChunks(real), null, real.length(), "path", null, formatHint)
        }
    }

    /**
     * Ingest an uploaded stream, verified against the client's declared length and digest.
     * A mismatch in either rejects with 409 before anything is stored.
     */
    suspend fun put(name: String, bytes: Flow<ByteArray>, declaredSha256: String?, declaredLength: Long): DatasetInfo {
        if (declaredLength > capBytes) {
            throw TrainingException(
                "upload_too_large",
                "the upload declares $declaredLength bytes; the dataset cap is $capBytes bytes",
                status = 413,
            )
        }
        // Lowercased so it compares equal to the lowercase hex digest computed in streamToFile.
        val declared = declaredSha256?.trim()?.lowercase()
        if (declared != null && !SHA256.matches(declared)) {
            throw TrainingException("dataset_hash_mismatch", "X-Content-Sha256 is not 64 hex characters", status = 409)
        }
        // A negative declared length means unknown, so it becomes null and only the cap bounds the
        // stream. A negative value also passes the cap check above.
        return ingest(name, bytes, declared, declaredLength.takeIf { it >= 0 }, "upload", null, null)
    }

    // ---- Compose ----

    /**
     * The compose pipeline: concatenated datasets and/or exported feedback pairs → one dataset.
     * Every part must share one format — no implicit conversion. The feedback samples used are
     * marked as exported to the new dataset.
     */
    suspend fun compose(request: ComposeDatasetRequest): DatasetInfo {
        request.validationError()?.let { throw TrainingException("dataset_invalid", it, status = 422) }
        val sources = request.concat.map { get(it) ?: throw notFound(it) }
        val formats = sources.map { it.formatGuess }.toMutableList()
        val parts = mutableListOf<Flow<ByteArray>>()
        for (source in sources) {
            val file = dataFile(source.id)
            if (!file.isFile) throw notFound(source.id)
            parts += fileChunks(file, terminateLine = true)
        }
        var exportedIds: List<Long> = emptyList()
        val parentIds = request.concat.toMutableList()
        request.feedback?.let { feedbackSource ->
            // A model that is neither registered nor has feedback samples is a 404.
            if (registry.get(feedbackSource.model) == null &&
                feedback.samples(feedbackSource.model).isEmpty()
            ) {
                throw TrainingException(
                    "model_not_found",
                    "no model ${feedbackSource.model} is registered",
                    status = 404,
                )
            }
            val export = FeedbackDatasetExporter.export(feedback.samples(feedbackSource.model), feedbackSource.format)
            if (export.rows == 0) {
                throw TrainingException(
                    "feedback_empty",
                    "no rated output of ${feedbackSource.model} can become a ${feedbackSource.format.wire} row " +
                        "(${export.skipped} sample(s) skipped)",
                    status = 422,
                )
            }
            formats += export.datasetFormat
            parts += flowOf(export.jsonl.toByteArray())
            exportedIds = export.usedSampleIds
            parentIds += "$FEEDBACK_PARENT_PREFIX${feedbackSource.model}"
        }
        // distinct() counts null as a format of its own, so a source of unknown format cannot be
        // mixed with a known one. For example, "chat" plus null is a mismatch.
        if (formats.distinct().size > 1) {
            throw TrainingException(
                "dataset_format_mismatch",
                "the sources have different formats (${formats.joinToString { it ?: "unknown" }})",
                status = 409,
            )
        }
        val info = ingest(
            sourceName = request.name?.takeIf { it.isNotBlank() } ?: "compose",
            bytes = flow { for (part in parts) emitAll(part) },
            declaredSha256 = null,
            declaredLength = null,
            origin = "compose",
            parentIds = parentIds,
            formatHint = formats.firstOrNull(),
        )
        // Marked only after ingest succeeds. If the content matched an existing dataset, the
        // samples are marked against that dataset's id.
        if (exportedIds.isNotEmpty()) feedback.markExported(exportedIds, info.id)
        return info
    }

    // ---- Inspect ----

    /**
     * Runs the trainer runtime's `inspect-dataset` on [request] and returns its report. The
     * request and [hostContext] are handed over in scratch files that are removed afterwards.
     */
    suspend fun inspect(
        request: InspectDatasetRequest,
        runtime: TrainerRuntime,
        hostContext: JsonObject,
    ): DatasetReport {
        val requestFile = layout.scratchFile("inspect-", ".json")
        val contextFile = layout.scratchFile("host-", ".json")
        try {
            withContext(Dispatchers.IO) {
                requestFile.writeText(trainingJson.encodeToString(InspectDatasetRequest.serializer(), request))
                contextFile.writeText(hostContext.toString())
            }
            val args = listOf(
                "inspect-dataset",
                "--request", requestFile.path,
                "--allowed-roots", contextFile.path,
            )
            val result = runtime.runShort(args, timeoutMillis = INSPECT_TIMEOUT_MILLIS)
            // A null exit code without a timeout is treated as the runtime never having run on
            // this host.
            if (result.exitCode == null && !result.timedOut) {
                val tail = result.stderrTail.lines().lastOrNull { it.isNotBlank() }.orEmpty()
                throw TrainingException(
                    code = "runtime_not_provisioned",
                    message = "inspecting a dataset needs the training runtime on this host: ${redact(tail).take(320)}",
                    hint = "run `seldaro train setup` (or \"Set up training\" in the app) first",
                    retryable = true,
                    status = 503,
                )
            }
            if (result.timedOut) {
                throw TrainingException(
                    "dataset_invalid",
                    "inspecting the dataset took longer than ${INSPECT_TIMEOUT_MILLIS / 1000} s",
                    status = 504,
                    retryable = true,
                )
            }
            val parsed = runCatching {
                trainingJson.decodeFromString(DatasetReport.serializer(), result.stdout.trim())
            }.getOrNull()
            // Exit code 10 still yields a usable report. Any other nonzero exit, or stdout that
            // does not decode as a report, is a 422.
            if (parsed == null || (result.exitCode != 0 && result.exitCode != INVALID_EXIT)) {
                val tail = result.stderrTail.lines().lastOrNull { it.isNotBlank() }.orEmpty()
                throw TrainingException(
                    "dataset_invalid",
                    "the trainer could not inspect the dataset (exit ${result.exitCode}): ${redact(tail).take(320)}",
                    status = 422,
                )
            }
            return parsed
        } finally {
            // Runs on every path, including the throws above, so the scratch files never outlive
            // the call.
            requestFile.delete()
            contextFile.delete()
        }
    }

    // ---- Ingest ----

    private suspend fun ingest(
        sourceName: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long?,
        origin: String,
        parentIds: List<String>?,
        formatHint: String?,
    ): DatasetInfo {
        layout.datasetsDir.mkdirs()
        // Staged inside the datasets directory so the later move stays on one file system.
        val tmp = File(layout.datasetsDir, ".tmp_${UUID.randomUUID()}.jsonl")
        try {
            val (sha256, sizeBytes) = streamToFile(bytes, tmp, declaredLength)
            // streamToFile only catches overruns, so a short upload is caught here, after the
            // whole stream has been read.
            if (declaredLength != null && sizeBytes != declaredLength) {
                throw TrainingException(
                    "dataset_hash_mismatch",
                    "received $sizeBytes bytes; the upload declared $declaredLength",
                    status = 409,
                )
            }
            if (declaredSha256 != null && declaredSha256 != sha256) {
                throw TrainingException(
                    "dataset_hash_mismatch",
                    "the content's SHA-256 is $sha256; the upload declared $declaredSha256",
                    status = 409,
                )
            }
            // Sniffing happens before the lock, so malformed or empty content is rejected without
            // ever taking the lock or placing anything.
            val sniff = withContext(Dispatchers.IO) { sniffJsonl(tmp) }
            val id = DatasetInfo.idFor(sha256)
            // The lock is cross-process, so the existence check and placement are serialised
            // across controllers sharing the datasets directory.
            return lock.withLock {
                // Re-checked under the lock: a concurrent writer of the same content wins the race
                // and its row is returned as-is.
                existing(id) ?: run {
                    val info = DatasetInfo(
                        id = id,
                        sha256 = sha256,
                        rows = sniff.rows,
                        sizeBytes = sizeBytes,
                        formatGuess = formatHint ?: sniff.format,
                        sourceName = sourceName.take(MAX_NAME),
                        origin = origin,
                        parentIds = parentIds.takeIf { !it.isNullOrEmpty() },
                        createdAt = clock(),
                        path = dataFile(id).path,
                    )
                    withContext(Dispatchers.IO) { place(tmp, info) }
                    store.upsertDataset(info)
                    info
                }
            }
        } finally {
            // After place() the temp file has been moved, so this only removes it on failure or
            // when an existing dataset was returned.
            tmp.delete()
        }
    }

    private suspend fun existing(id: String): DatasetInfo? {
        // A store row or manifest without its data file does not count as existing, so the content
        // is placed again.
        if (!dataFile(id).isFile) return null
        store.dataset(id)?.let { return it }
        // A dataset found only by its manifest is written back to the store so later list() calls
        // include it.
        return fromManifest(id)?.also { store.upsertDataset(it) }
    }

    /**
     * Move the staged file into `datasets/<id>/`. All-or-nothing: a dataset directory without its
     * manifest (or a manifest without its file) must not be observable, so both are staged in a
     * temp directory first and renamed into place together.
     */
    internal fun place(tmp: File, info: DatasetInfo) {
        val staging = File(layout.datasetsDir, ".tmp_dir_${UUID.randomUUID()}").apply { mkdirs() }
        try {
            Files.move(tmp.toPath(), File(staging, DATA_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING)
            ControllerFiles.writeAtomically(File(staging, MANIFEST_FILE), manifest(info).toString())
            val target = File(layout.datasetsDir, info.id)
            // This is only reached when existing() found no data file, so the target is a leftover
            // directory without its data. It is removed because a directory move does not replace
            // an existing target.
            if (target.exists()) ControllerFiles.deleteTree(target)
            try {
                Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // On file systems without atomic moves, the fallback is a plain move of the whole
                // staging directory.
                Files.move(staging.toPath(), target.toPath())
            }
        } finally {
            // After a successful move the staging directory no longer exists, so this only cleans
            // up after a failure.
            if (staging.exists()) ControllerFiles.deleteTree(staging)
        }
    }

    private fun manifest(info: DatasetInfo): JsonObject = buildJsonObject {
        put("id", info.id)
        put("sha256", info.sha256)
        put("rows", info.rows)
        put("size_bytes", info.sizeBytes)
        put("format_guess", info.formatGuess)
        put("source_name", info.sourceName)
        put("origin", info.origin)
        info.parentIds?.let { ids -> putJsonArray("parent_ids") { ids.forEach { add(JsonPrimitive(it)) } } }
        put("created_at", info.createdAt)
    }

    private fun fromManifest(id: String): DatasetInfo? {
        val manifest = ControllerFiles.readObject(File(File(layout.datasetsDir, id), MANIFEST_FILE)) ?: return null
        return runCatching {
            // The path is always set from this store's layout, not taken from the manifest. An
            // undecodable manifest yields null.
            trainingJson.decodeFromJsonElement(DatasetInfo.serializer(), manifest).copy(path = dataFile(id).path)
        }.getOrNull()
    }

    /**
     * Stream [bytes] to [target], hashing as it flows and enforcing the byte limit as chunks
     * arrive.
     */
    private suspend fun streamToFile(bytes: Flow<ByteArray>, target: File, declaredLength: Long?): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val size = Ref.LongRef()
        // The tighter of the cap and the declared length bounds the stream. For example, with the
        // 4 GiB cap and 1000 declared bytes, the chunk that takes the total past 1000 is refused.
        // With no declared length, only the cap applies.
        val hardLimit = minOf(capBytes, declaredLength ?: capBytes)
        withContext(Dispatchers.IO) {
            target.outputStream().use { out ->
                bytes.collect { chunk ->
                    size.element += chunk.size
                    // The check runs before the digest update and the write, so the chunk that
                    // crosses the limit is never hashed or stored.
                    if (size.element > hardLimit) {
                        // Exceeding the declared length is reported as a 409 mismatch, and only
                        // exceeding the cap alone is a 413. In put the declared length is never
                        // above the cap, so a declared upload that overruns always gets the 409.
                        if (declaredLength != null && size.element > declaredLength) {
                            throw TrainingException(
                                "dataset_hash_mismatch",
                                "received more than the $declaredLength bytes the upload declared",
                                status = 409,
                            )
                        }
                        throw TrainingException(
                            "upload_too_large",
                            "the upload exceeds the dataset cap of $capBytes bytes",
                            status = 413,
                        )
                    }
                    digest.update(chunk)
                    out.write(chunk)
                }
            }
        }
        // This gives lowercase hex, 32 bytes as 64 characters, the same form the declared digest
        // is normalised to in put.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        return sha256 to size.element
    }

    /**
     * Shape-sniff a JSONL file: every non-blank line must be a JSON object. Returns the row count
     * and the format guessed from the first row. Schema validation is the runtime's job.
     */
    private fun sniffJsonl(file: File): Sniff {
        var rows = 0L
        var format: String? = null
        file.bufferedReader().useLines { lines ->
            lines.forEachIndexed { index, line ->
                if (line.isBlank()) return@forEachIndexed
                // A parse failure becomes null and is reported the same way as a valid non-object
                // value.
                val row = runCatching { trainingJson.parseToJsonElement(line) }.getOrNull()
                if (row !is JsonObject) {
                    throw TrainingException(
                        "dataset_invalid",
                        "line ${index + 1} is not a JSON object: \"${redact(line.take(EXCERPT)).take(EXCERPT)}\"",
                        status = 422,
                    )
                }
                // The format comes from the first non-blank row only.
                if (format == null) format = guessFormat(row)
                rows += 1
            }
        }
        // A file of only blank lines also counts as having no rows.
        if (rows == 0L) throw TrainingException("dataset_invalid", "the dataset has no rows", status = 422)
        return Sniff(rows, format)
    }

    /** Normalise a `.json` array source to JSONL; anything else is rejected up front. */
    private fun jsonArrayToJsonl(file: File): String {
        val array = runCatching { trainingJson.parseToJsonElement(file.readText()) }.getOrNull()
        if (array !is JsonArray) {
            throw TrainingException(
                "dataset_invalid",
                "${file.name} must be JSON Lines, or a .json array of objects",
                status = 422,
            )
        }
        val out = StringBuilder()
        array.forEachIndexed { index, element ->
            if (element !is JsonObject) {
                throw TrainingException("dataset_invalid", "element $index of ${file.name} is not an object", status = 422)
            }
            // Each element is written as compact single-line JSON, so one element becomes exactly
            // one JSONL row.
            out.append(element).append('\n')
        }
        return out.toString()
    }

    /** A host file as a byte flow; [terminateLine] ends it with a newline so parts can be concatenated. */
    private fun fileChunks(file: File, terminateLine: Boolean = false): Flow<ByteArray> =
        flow {
            var last: Byte? = null
            file.inputStream().use { input ->
                val buffer = ByteArray(BUFFER)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) {
                        // The buffer is reused for the next read, so each emitted chunk must be
                        // its own copy.
                        emit(buffer.copyOf(read))
                        last = buffer[read - 1]
                    }
                }
            }
            // Without the trailing newline, a part ending in `{...}` followed by a part starting
            // with `{...}` would join into one invalid line. An empty file emits nothing at all.
            if (terminateLine && last != null && last != '\n'.code.toByte()) {
                emit(byteArrayOf('\n'.code.toByte()))
            }
        }.flowOn(Dispatchers.IO)

    private fun notFound(id: String) = TrainingException("dataset_not_found", "no dataset $id on this host", status = 404)

    private data class Sniff(val rows: Long, val format: String?)

    companion object {
        /** Default dataset cap, 4 GiB. */
        const val DEFAULT_CAP_BYTES: Long = 4L * 1024 * 1024 * 1024

        /** Guesses a dataset format from one row's keys; null when none is familiar. */
        fun guessFormat(row: JsonObject): String? = when {
            "messages" in row -> "chat"
            "chosen" in row && "rejected" in row -> "preference"
            "completion" in row && "label" in row -> "unpaired_preference"
            "prompt" in row && "completion" in row -> "prompt_completion"
            "instruction" in row && "output" in row -> "alpaca"
            "text" in row -> "text"
            else -> null
        }

        const val DATA_FILE = "data.jsonl"
        const val MANIFEST_FILE = "manifest.json"

        private val SHA256 = Regex("^[0-9a-f]{64}$")
        private const val MAX_NAME = 200
        private const val EXCERPT = 80

        /** Prefix of the `parent_ids` entry naming the feedback part of a composed dataset. */
        const val FEEDBACK_PARENT_PREFIX = "feedback:"

        /** `inspect-dataset`'s exit code for an invalid dataset; its report is still returned. */
        private const val INVALID_EXIT = 10

        /** How long `inspect-dataset` may run. */
        const val INSPECT_TIMEOUT_MILLIS = 300_000L

        private const val BUFFER = 1024 * 1024
    }
}
