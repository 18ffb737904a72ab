/*
 * Implements the `model` verbs of the embedded CLI: listing, inspecting, pulling, loading,
 * removing, importing, converting, comparing, rating and chatting with models. Each entry point
 * builds a TrainingCommandIo and takes a registry, controller, router or engine client from the
 * scope's graph, then hands them to a function that parses options and returns the JSON result.
 * Every refusal is thrown as a CliFailure carrying a code, message and optional remedy.
 * TrainingException, ModelLoadException and BundleCorruptException from the training layer are
 * mapped to CLI errors the same way wherever they are caught. Import, convert and compare run as
 * foreground actions followed by followToSettlement. Chat turns the output of either an owner's
 * Local API or an in-process engine into ChatPiece values consumed by modelChatCore.
 */
package com.seldaro.ai.cli

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.engine.DownloadFailure
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.gguf.GgufHeader
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.registry.VolumeInfo
import com.seldaro.ai.engine.registry.defaultImportMode
import com.seldaro.ai.llama.ChatParams
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.controller.ForegroundAction
import com.seldaro.ai.training.controller.OwnerForwarder
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.lease.OwnerLease
import com.seldaro.ai.training.remote.RemoteChatClient
import com.seldaro.ai.training.remote.RemoteChatEvent
import com.seldaro.ai.training.remote.RemoteChatRequest
import com.seldaro.ai.training.remote.RemoteCredentialBootstrap
import com.seldaro.ai.training.runtime.BundleCorruptException
import com.seldaro.ai.training.runtime.TrainingDirs
import com.seldaro.ai.training.spec.SpecValues
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File

// Model registry and inference commands of the embedded CLI.

/** The longest lineage chain `model info` walks. */
private const val MAX_LINEAGE = 16

/** In --json, streamed text is buffered to about this many characters per delta event. */
private const val CHAT_CHUNK_CHARS = 48

// ── verbs ────────────────────────────────────────────────────────────────────

/**
 * `model list` against the local registry; `--cloud` lists the provider
 * catalogue instead.
 */
suspend fun modelListCommand(scope: EmbeddedCommandScope): JsonElement =
    if (scope.invocation.flag("cloud")) modelList()
    else modelListCore(scope.trainingIo(), RegistryRecords(TrainingBindings.registry(scope.graph)))

/** The cloud model catalogue. */
fun modelList(): JsonElement = buildJsonObject {
    // Each catalogue entry becomes one object with five fields; the order follows what
    // ModelRegistry.getAll returns.
    putJsonArray("models") {
        ModelRegistry.getAll().forEach { m ->
            addJsonObject {
                put("id", m.id)
                put("provider", m.provider)
                put("context", m.contextWindowTokens)
                put("tools", m.supportsTools)
                put("displayName", m.displayName)
            }
        }
    }
}

/**
 * `model load` / `unload` against the already-running local inference engine
 * on 127.0.0.1:8089. The engine's acknowledgement decides success.
 */
suspend fun modelLoad(scope: EmbeddedCommandScope): JsonElement =
    engineModelAction(scope, load = true)

suspend fun modelUnload(scope: EmbeddedCommandScope): JsonElement =
    engineModelAction(scope, load = false)

/**
 * Shared by `model load` and `model unload`; the load flag picks the verb in messages, the engine
 * call and the status in the result.
 */
private suspend fun engineModelAction(scope: EmbeddedCommandScope, load: Boolean): JsonElement {
    val id = scope.arg(0, "modelId")
    val verb = if (load) "load" else "unload"
    // The port probe runs before the engine client is fetched, so a stopped engine reports
    // "nothing is listening" rather than an engine refusal.
    if (!tcpReachable(8089)) {
        throw CliFailure(
            CliError(
                "internal",
                "Nothing is listening on 127.0.0.1:8089 — the local inference engine is not running, so there is nothing to $verb into.",
                "Start the desktop app (it launches the engine), or run without a local engine — cloud providers need neither `model load` nor an engine.",
            ),
        )
    }
    val engine = scope.graph.get<EngineClient>()
    scope.progress("[model] asking the engine to $verb $id")
    // The engine's boolean reply is the only success signal; false becomes an error whose remedy
    // depends on the load flag.
    val ok = if (load) engine.loadModel(id) else engine.unloadModel(id)
    if (!ok) {
        throw CliFailure(
            CliError(
                "internal",
                "The engine refused to $verb '$id'.",
                if (load) "Check the model is installed (`kestrel model pull $id`) and that its id matches a catalogue entry."
                else "Check the id — the engine only unloads a model it currently holds.",
            ),
        )
    }
    // `loaded` echoes the load flag, so after an unload it is false and `status` reads "unloaded".
    return buildJsonObject {
        put("model", id)
        put("status", if (load) "loaded" else "unloaded")
        put("loaded", load)
    }
}

/**
 * `model pull <id>` — download and install a model from the local catalogue,
 * reporting progress as it goes.
 */
suspend fun modelPull(scope: EmbeddedCommandScope): JsonElement {
    val id = scope.arg(0, "modelId")
    val manager = scope.graph.get<LocalModelManager>()
    // Checked before the catalogue lookup, so a build without local install support never reports
    // an unknown id.
    if (!manager.isSupported) {
        throw CliFailure(
            CliError(
                "internal",
                "This build cannot install local models.",
                "Local inference is desktop-only; use a cloud provider (`kestrel provider list`).",
            ),
        )
    }
    // An id missing from the catalogue is a usage error, and the remedy lists every id the
    // catalogue holds.
    val entry = LocalModelCatalog.findById(id)
        ?: throw CliFailure(
            CliError(
                "bad_usage",
                "'$id' is not in the local model catalogue.",
                "Pullable ids: ${LocalModelCatalog.all.joinToString(", ") { it.id }}.",
            ),
        )
    scope.progress("[model] pulling ${entry.displayName} (${formatBytes(entry.sizeBytes)}) — ${entry.license.display}")

    // These four variables are written inside the collect callback and read only after the
    // download flow has ended.
    var lastPercent = -1
    var ready = false
    var failure: ModelDownloadState.Error? = null
    var lastBytes = 0L
    // Collection runs to the flow's end; an Error state is recorded rather than thrown, and a
    // later Error replaces an earlier one.
    manager.download(id).collect { state ->
        when (state) {
            is ModelDownloadState.Downloading -> {
                // Kept so the result can report the bytes actually received rather than the
                // catalogue size.
                lastBytes = state.downloadedBytes
                // An unknown total keeps the last percentage, so no line is printed for it.
                // Starting from -1, the first line appears once progress reaches 4%, then about
                // every 5 points after that.
                val pct = if (state.totalBytes > 0) (state.progress * 100).toInt() else lastPercent
                // Example: with lastPercent at 4, a progress of 0.087 truncates to 8 and prints
                // nothing because 9 is needed; 0.093 gives 9, prints, and becomes the new base.
                if (pct >= lastPercent + 5) {
                    lastPercent = pct
                    scope.progress("[model] $pct% (${formatBytes(state.downloadedBytes)} / ${formatBytes(state.totalBytes)})")
                }
            }
            is ModelDownloadState.Ready -> ready = true
            is ModelDownloadState.Error -> failure = state
            else -> Unit
        }
    }

    // The failure is checked before `ready`, so a stream that reported both Ready and Error is
    // treated as failed.
    failure?.let { err ->
        val advice = when (err.cause) {
            // A pinned-digest mismatch is not transient: retrying downloads
            // the same bytes.
            DownloadFailure.Integrity ->
                "Do not retry — the pinned checksum does not match the published artifact. Report the model id; the catalogue pin needs fixing."
            // Integrity and Unsupported both tell the user not to retry; every other cause is
            // treated as transient.
            DownloadFailure.Unsupported ->
                "The artifact is not in an installable weight format; nothing to retry."
            else -> "Transient — re-run `kestrel model pull $id`."
        }
        throw CliFailure(CliError("internal", "Downloading '$id' failed: ${err.message}", advice))
    }
    // Reached only when the flow completed with neither a Ready nor an Error state.
    if (!ready) {
        throw CliFailure(
            CliError(
                "internal",
                "The download of '$id' ended without reporting success or failure.",
                "Re-run with --verbose; if it repeats, the install is not completing.",
            ),
        )
    }
    scope.progress("[model] ${entry.displayName} installed")
    return buildJsonObject {
        put("model", id)
        put("displayName", entry.displayName)
        put("status", "ready")
        // Falls back to the catalogue's size when no Downloading state reported a positive byte
        // count.
        put("bytes", if (lastBytes > 0) lastBytes else entry.sizeBytes)
        put("license", entry.license.display)
        put("sha256", entry.sha256)
    }
}

/** 1536 -> "1.5 KB"; one decimal, truncated. */
internal fun formatBytes(bytes: Long): String {
    // Values under 1024, including zero and negatives, print as whole bytes with no unit scaling.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    // Starts in KB. Example: 1048575 gives 1023.999 and stays in KB because it is below 1024.
    var v = bytes.toDouble() / 1024.0
    var u = 0
    // The bound on `u` caps the unit at TB, so very large sizes print as a large TB figure instead
    // of overrunning the list.
    while (v >= 1024.0 && u < units.lastIndex) {
        v /= 1024.0
        u++
    }
    // Multiplying by ten, truncating to Long and dividing by 10.0 keeps one decimal without
    // rounding, so 1023.999 prints as "1023.9 KB" and exact values as "2.0 MB".
    return "${(v * 10).toLong() / 10.0} ${units[u]}"
}

/** The GGUF header fields as JSON. */
internal fun headerJson(h: GgufHeader): JsonObject = buildJsonObject {
    // One key per header field, in snake_case.
    put("version", h.version)
    put("architecture", h.architecture)
    put("type", h.type)
    put("quant", h.quant)
    put("context_length", h.contextLength)
    put("parameter_count", h.parameterCount)
    put("tensor_count", h.tensorCount)
    put("has_chat_template", h.hasChatTemplate)
    put("eos_token_id", h.eosTokenId)
    put("split_count", h.splitCount)
    put("license", h.license)
    put("name", h.name)
    put("adapter_type", h.adapterType)
    // The base-model map keeps its keys and wraps each value as a JSON primitive.
    put("base_models", JsonObject(h.baseModels.mapValues { JsonPrimitive(it.value) }))
}

// ── cores ────────────────────────────────────────────────────────────────────

/** `model list` — the local registry rows, verbatim. */
suspend fun modelListCore(
    io: TrainingCommandIo,
    records: ModelRecords,
): JsonElement {
    // Training, engine and bundle failures become CLI errors with their own codes.
    val models = try {
        // The rows go into the result as the registry returns them, with no filtering or
        // reshaping.
        records.list()
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        // The exception's code also serves as the message when the exception carries none.
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        // Bundle corruption always gets the fixed code "bundle_corrupt" and its remedy from
        // FailureCodes.
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    // An empty registry is not an error: the hint goes to the progress channel and the result is
    // still `{"models": []}`.
    if (models.isEmpty()) {
        io.progress("[model] the local registry is empty — `kestrel model pull <id>` or `kestrel model import <path>` adds one; `--cloud` lists the provider catalogue")
    }
    return buildJsonObject { put("models", JsonArray(models)) }
}

/**
 * `model info` — one registry row, its GGUF header and the lineage chain
 * walked towards its root.
 */
suspend fun modelInfoCore(
    io: TrainingCommandIo,
    records: ModelRecords,
): JsonElement {
    // The id comes from the first positional argument.
    val modelId = io.arg(0, "modelId")
    val found = try {
        records.get(modelId)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    // A null row means the registry has no such id, reported as model_not_found.
    val row = found ?: throw CliFailure(modelNotFound(modelId))
    // The header may be null, which appears in the result as `"gguf": null`.
    val gguf = try {
        records.ggufHeader(row)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }

    // Chain view: this row first, then each ancestor; a dangling reference or
    // a cycle ends the walk with an explicit marker, and the walk stops at
    // MAX_LINEAGE entries.
    val chain = mutableListOf<JsonElement>(lineageEntry(row))
    var parent = parentOf(row)
    // Seeded with the row's own id, or the argument when the row has no string id, so an ancestor
    // that points back to the queried model is marked as a cycle.
    val seen = mutableSetOf(row.string("id") ?: modelId)
    // Marker entries count towards the limit too. Example: a chain of twenty real ancestors yields
    // the row plus fifteen ancestors and no marker.
    while (parent != null && chain.size < MAX_LINEAGE) {
        // `add` returns false for an id already visited; that is how a cycle is detected.
        if (!seen.add(parent)) {
            // The marker keeps the repeated id, and clearing `parent` ends the loop.
            chain.add(buildJsonObject { put("id", parent); put("cycle", true) })
            parent = null
        } else {
            // A lookup error on any ancestor aborts the whole command instead of adding a marker.
            val ancestor = try {
                records.get(parent)
            } catch (e: TrainingException) {
                throw CliFailure(e.toCliError())
            } catch (e: ModelLoadException) {
                throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
            } catch (e: BundleCorruptException) {
                throw CliFailure(
                    CliError(
                        "bundle_corrupt",
                        e.message ?: "the trainer bundle in this build is corrupt",
                        FailureCodes.remedy("bundle_corrupt"),
                    ),
                )
            }
            // A parent id with no registry row ends the chain with a `missing` marker.
            if (ancestor == null) {
                chain.add(buildJsonObject { put("id", parent); put("missing", true) })
                parent = null
            } else {
                chain.add(lineageEntry(ancestor))
                // The next id comes from the ancestor, so the walk follows each row's own lineage.
                parent = parentOf(ancestor)
            }
        }
    }

    return buildJsonObject {
        put("model", row)
        put("gguf", gguf ?: JsonNull)
        put("lineage_chain", JsonArray(chain))
    }
}

/**
 * Prefers `lineage.parent_model_id` and falls back to the top-level `base_model_id`; a non-object
 * lineage or non-string values count as absent.
 */
private fun parentOf(row: JsonObject): String? =
    (row["lineage"] as? JsonObject)?.string("parent_model_id")
        ?: row.string("base_model_id")

/**
 * Every real chain entry has the same six keys plus `lineage`; a key the row lacks becomes JSON
 * null.
 */
private fun lineageEntry(row: JsonObject): JsonObject = buildJsonObject {
    for (key in listOf("id", "display_name", "origin", "kind", "status", "verification")) {
        put(key, row[key] ?: JsonNull)
    }
    put("lineage", row["lineage"] ?: JsonNull)
}

/**
 * Error for an id with no registry row; modelInfoCore uses it when the lookup returns null.
 */
fun modelNotFound(id: String) = CliError(
    "model_not_found", "No model $id in this host's registry.",
    "`kestrel model list` shows the registry.",
)

/**
 * `model rm` — remove a model. The controller reports a refusal as an
 * outcome rather than an exception; it surfaces with its own code and the
 * outcome's fields as details.
 */
suspend fun modelRmCore(
    io: TrainingCommandIo,
    controller: TrainingController,
): JsonElement {
    val modelId = io.arg(0, "modelId")
    // Exceptions are mapped to CLI errors here; an ordinary refusal comes back as an outcome with
    // `removed` false.
    val outcome = try {
        controller.removeModel(modelId)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    // Serialised before the check, so the error details and the success result carry the same
    // outcome fields.
    val detail = trainingJson.encodeToJsonElement(RemoveOutcome.serializer(), outcome).jsonObject
    if (!outcome.removed) {
        // An outcome with no code is reported as registry_unavailable.
        val code = outcome.code ?: "registry_unavailable"
        val message = outcome.message ?: "Model $modelId was not removed ($code)."
        // model_in_use gets a remedy that names the loader when one is reported; other codes look
        // up FailureCodes.ALL, and an unknown code gets no remedy.
        val remedy = if (code == "model_in_use") {
            val who = outcome.loadedBy?.let { " by $it" }.orEmpty()
            "It is loaded$who; unload it (`kestrel model unload $modelId`, or stop the chat) and remove it again."
        } else {
            FailureCodes.ALL[code]?.remedy
        }
        // `model_id` is added last, so it overrides any field of that name in the serialised
        // outcome.
        val details = JsonObject(detail + ("model_id" to JsonPrimitive(modelId)))
        throw CliFailure(CliError(code, message, remedy, details))
    }
    io.progress("[model] removed $modelId")
    // Success returns the same outcome fields plus the id that failure would put in its details.
    return JsonObject(detail + ("model_id" to JsonPrimitive(modelId)))
}

// ── export / import ────────────────────────────────────────────────────────

/** 'gguf_q4_k_m' or 'q4_k_m' → canonical artifacts, or a usage refusal. */
fun exportArtifacts(raw: String, option: String): List<String> {
    // Example: "Q4_K_M, gguf_q4_k_m,,q8_0" becomes ["gguf_q4_k_m", "gguf_q8_0"]; empty entries
    // drop out and duplicates are removed after prefixing.
    val canonical = raw.split(',')
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
        .map { if (it.startsWith("gguf_")) it else "gguf_$it" }
        .distinct()
    // Only an input made of commas and whitespace reaches this point.
    if (canonical.isEmpty()) {
        throw CliFailure(CliError("bad_usage", "$option needs at least one quantisation."))
    }
    // All unsupported names are collected first, so one error lists every one of them.
    val unknown = canonical.filterNot { it in SpecValues.EXPORT_ARTIFACTS }
    if (unknown.isNotEmpty()) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "$option names ${unknown.joinToString(", ")}, which an export cannot produce.",
                "Use ${SpecValues.EXPORT_ARTIFACTS.joinToString(", ")} (the gguf_ prefix is optional).",
            ),
        )
    }
    return canonical
}

/**
 * The request of `model import`. A local path is resolved against this
 * shell's working directory, must exist, and its volume picks the default
 * import mode; over --remote the path is the target host's and must be
 * absolute, and the default mode is copy.
 */
fun modelImportRequest(io: TrainingCommandIo, localPath: Boolean): ModelImportRequest {
    val raw = io.arg(0, "path")
    val path: String
    val defaultMode: ImportMode
    if (localPath) {
        // A relative path resolves against the process's working directory.
        val file = File(raw).absoluteFile
        // Existence is checked here, before the licence prompt and before the controller is
        // involved.
        if (!file.exists()) {
            throw CliFailure(
                CliError("bad_usage", "No such file or directory \"$raw\" (${file.path})."),
            )
        }
        path = file.path
        // The registry's default mode for this file or directory and its volume is converted into
        // the training-layer ImportMode with the same name.
        defaultMode = defaultImportMode(file.isDirectory, VolumeInfo.detect(file.toPath()))
            .let {
                when (it) {
                    com.seldaro.ai.engine.registry.ImportMode.COPY -> ImportMode.COPY
                    com.seldaro.ai.engine.registry.ImportMode.REFERENCE -> ImportMode.REFERENCE
                }
            }
    } else {
        // The path is read on the target host, so it must be absolute there.
        if (!raw.startsWith("/") && !Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(raw)) {
            throw CliFailure(
                CliError(
                    "bad_usage",
                    "Over --remote the path is read on the target host, so it must be absolute: \"$raw\".",
                    "Give the host's absolute path, e.g. /home/<user>/models-in/model.gguf.",
                ),
            )
        }
        path = raw
        // Over --remote the default is always copy, because the volume cannot be inspected from
        // here.
        defaultMode = ImportMode.COPY
    }
    // An explicit --mode overrides the default; an unknown value is refused with the allowed modes
    // listed.
    val mode = io.invocation.option("mode")?.let { m ->
        ImportMode.fromWire(m.trim().lowercase()) ?: throw CliFailure(unknownValue("--mode", m, MODEL_IMPORT_MODES))
    } ?: defaultMode
    // --task is trimmed, lowercased and checked against MODEL_IMPORT_TASKS; when absent it stays
    // null.
    val task = io.invocation.option("task")?.let { t ->
        t.trim().lowercase().takeIf { it in MODEL_IMPORT_TASKS }
            ?: throw CliFailure(unknownValue("--task", t, MODEL_IMPORT_TASKS))
    }
    // A blank --name counts as no name.
    val name = io.invocation.option("name")?.trim()?.takeIf { it.isNotEmpty() }
    // --convert goes through the same parsing as export artifacts and stays null when absent.
    val convert = io.invocation.option("convert")?.let { exportArtifacts(it, "--convert") }
    // Licence acceptance starts unset; confirmImportLicence returns a copy with acceptLicense set
    // to true.
    return ModelImportRequest(path, mode, name, task, false, convert)
}

/** Asks whether the user may use the imported weights; a refusal aborts the import. */
suspend fun confirmImportLicence(
    io: TrainingCommandIo,
    request: ModelImportRequest,
): ModelImportRequest {
    // A false answer from the confirm call aborts the import before any request is sent.
    val ok = io.cli.confirm("Do you have the right to use ${request.path}? (recorded as a user-supplied licence)")
    if (!ok) {
        throw CliFailure(
            CliError(
                "license_not_accepted",
                "Importing a model needs the confirmation that you have the right to use it.",
                "Answer y, or pass --yes to confirm non-interactively.",
            ),
        )
    }
    // Returns a copy; the request passed in keeps its original licence flag.
    return request.copy(acceptLicense = true)
}

/**
 * Builds the conversion request from the model id and the requested artifacts.
 */
fun convertRequest(io: TrainingCommandIo): ConvertModelRequest {
    val modelId = io.arg(0, "modelId")
    // When the option resolves to null, the artifacts default to gguf_q4_k_m and are then
    // validated like any other value.
    val artifacts = exportArtifacts(io.invocation.optionOrDefault("artifacts") ?: "gguf_q4_k_m", "--artifacts")
    return ConvertModelRequest(modelId, artifacts)
}

/**
 * `--prompts` is a JSON array of 1 to 8 entries. Each entry is a string (a
 * single user turn) or an array of `{role, content}` messages.
 */
fun compareRequest(io: TrainingCommandIo): CompareRequest {
    val modelId = io.arg(0, "modelId")
    // --prompts is required; its value is read as JSON by readJsonInput.
    val source = io.invocation.option("prompts") ?: throw CliFailure(missingArg("--prompts"))
    val root = readJsonInput(io, source, "the prompts")
    val array = root as? JsonArray
        ?: throw CliFailure(CliError("bad_usage", "--prompts must be a JSON array."))
    // Both an empty array and one with more than eight entries are refused with the same message.
    if (array.isEmpty() || array.size > 8) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "--prompts holds ${array.size} prompts; a compare takes 1 to 8.",
            ),
        )
    }
    val prompts = array.mapIndexed { i, entry ->
        when {
            // A string entry becomes a single user turn; a non-string primitive such as a number
            // falls through to the error.
            entry is JsonPrimitive && entry.isString -> listOf(PromptMessage("user", entry.content))
            // Each nested array is checked by promptMessages, and its errors are labelled with the
            // entry's index.
            entry is JsonArray -> promptMessages(entry, "--prompts[$i]")
            else -> throw CliFailure(
                CliError("bad_usage", "--prompts[$i] must be a string or an array of {role, content} messages."),
            )
        }
    }
    // Compare caps --max-tokens at 512, while chat has no upper limit.
    val maxTokens = maxTokens(io, ceiling = 512)
    // A blank --to counts as no provider.
    val provider = io.invocation.option("to")?.trim()?.takeIf { it.isNotEmpty() }
    return CompareRequest(modelId, provider, prompts, maxTokens)
}

/** `--max-tokens` or null (the engine's default), validated. */
fun chatMaxTokens(io: TrainingCommandIo): Int? = maxTokens(io, ceiling = null)

/**
 * Returns null when --max-tokens is absent, so the caller can leave the limit to the engine.
 */
private fun maxTokens(io: TrainingCommandIo, ceiling: Int?): Int? {
    val raw = io.invocation.intOption("max-tokens") ?: return null
    // Example: 600 with a ceiling of 512 is refused, and so is 0 with any ceiling; with a null
    // ceiling only values below 1 are refused.
    if (raw < 1 || (ceiling != null && raw > ceiling)) {
        throw CliFailure(
            CliError("bad_usage", "--max-tokens must be between 1 and ${ceiling ?: Int.MAX_VALUE}; got $raw."),
        )
    }
    return raw
}

/** An array of `{role, content}` turns. */
private fun promptMessages(array: JsonArray, what: String): List<PromptMessage> {
    // An empty message array is refused here, so every result holds at least one turn.
    if (array.isEmpty()) throw CliFailure(CliError("bad_usage", "$what has no messages."))
    return array.mapIndexed { i, element ->
        val obj = element as? JsonObject
        // The role is lowercased before the check, while the content is kept as given.
        val role = obj?.string("role")?.lowercase()
        val content = obj?.string("content")
        // A non-object element, a missing or non-string field, or an unknown role all produce the
        // same error describing the expected shape.
        if (role == null || content == null || role !in SpecValues.MESSAGE_ROLES) {
            throw CliFailure(
                CliError(
                    "bad_usage",
                    "$what[$i] must be {\"role\": " +
                        SpecValues.MESSAGE_ROLES.joinToString("|") + ", \"content\": string}.",
                ),
            )
        }
        PromptMessage(role, content)
    }
}

/**
 * The one-shot chat messages. `--prompt` is a single user turn; `--system`
 * prepends a system turn; `--messages` takes the full JSON chat history for a
 * multi-turn conversation. Exactly one of `--prompt` / `--messages` is
 * required; `--system` is additive rather than conflicting.
 */
fun chatMessages(io: TrainingCommandIo): List<PromptMessage> {
    val prompt = io.invocation.option("prompt")
    val messagesSource = io.invocation.option("messages")
    // Comparing the two null checks refuses both "neither given" and "both given" with one test.
    if ((prompt == null) == (messagesSource == null)) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "`model chat` takes exactly one of --prompt <text> or --messages <file|->.",
            ),
        )
    }
    val body: List<PromptMessage> = if (prompt != null) {
        // A blank prompt is refused, while a non-blank one is sent untrimmed.
        if (prompt.isBlank()) throw CliFailure(CliError("bad_usage", "--prompt is blank."))
        listOf(PromptMessage("user", prompt))
    } else {
        // messagesSource is non-null here because the check above passed and prompt is null.
        val root = readJsonInput(io, messagesSource!!, "the messages")
        val array = root as? JsonArray
            ?: throw CliFailure(CliError("bad_usage", "--messages must be a JSON array."))
        promptMessages(array, "--messages")
    }
    // --system ADDS a system turn; it never replaces one from --messages.
    val system = io.invocation.option("system")
        ?.takeIf { it.isNotBlank() }
        ?.let { PromptMessage("system", it) }
    // The system turn, when present, always comes first; listOfNotNull drops it when --system is
    // absent or blank.
    return listOfNotNull(system) + body
}

/**
 * `model chat` — a one-shot completion streamed as it arrives.
 *
 * In `--json` mode the text goes out as framed `{"delta": ...}` events and the
 * result is `{"text", "backend", "model"}`; in plain mode the reply is written
 * to stdout and the result is `{"text"}`. `text` is the full assembled
 * completion.
 */
suspend fun modelChatCore(
    io: TrainingCommandIo,
    modelId: String,
    pieces: Flow<ChatPiece>,
): JsonElement {
    // Progress lines go out before any text, so they never interleave with the streamed reply.
    io.progress("[chat] $modelId is answering…")
    val text = StringBuilder()
    // In --json we buffer a partial window and flush on CHAT_CHUNK_CHARS
    // boundaries (or the final piece), emitting a framed event per flush.
    val pending = StringBuilder()
    // Each Backend piece overwrites this value, so the last one received names the backend.
    var backend: String? = null
    try {
        pieces.collect { piece ->
            when (piece) {
                is ChatPiece.Backend -> backend = piece.backend
                is ChatPiece.Delta -> {
                    // Empty deltas are skipped before buffering, including the empty final piece
                    // from remoteChatPieces; that final flag never flushes, so the trailing flush
                    // below sends any remainder.
                    if (piece.text.isEmpty()) return@collect
                    text.append(piece.text)
                    if (io.json) {
                        pending.append(piece.text)
                        // Example: deltas of 20 characters flush at the third one, sending 60
                        // characters, then the buffer restarts from empty.
                        if (piece.final || pending.length >= CHAT_CHUNK_CHARS) {
                            io.event(buildJsonObject { put("delta", pending.toString()) })
                            pending.setLength(0)
                        }
                    } else {
                        // The reply itself goes to stdout as plain text.
                        print(piece.text.replace("\n", "\\n"))
                    }
                }
            }
        }
    } catch (e: TrainingException) {
        // Errors raised while the stream is being collected, including those from the engine, are
        // mapped here.
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    // Flush any trailing partial window (a stream that ended without a final
    // piece).
    if (io.json && pending.isNotEmpty()) {
        io.event(buildJsonObject { put("delta", pending.toString()) })
    }
    // The fallback label appears only in the progress line; the JSON result keeps null.
    val answeredBy = backend ?: "an unnamed backend"
    io.progress("[chat] answered by $answeredBy")
    return if (io.json) {
        buildJsonObject {
            put("text", text.toString())
            // Null when no Backend piece arrived.
            put("backend", backend)
            put("model", modelId)
        }
    } else {
        // Plain mode returns only the assembled text.
        buildJsonObject { put("text", text.toString()) }
    }
}

/** Chat pieces from a remote chat client, such as a training owner's Local API. */
fun remoteChatPieces(
    client: RemoteChatClient,
    modelId: String,
    messages: List<PromptMessage>,
    maxTokens: Int?,
): Flow<ChatPiece> = client.chat(RemoteChatRequest(modelId, messages, maxTokens)).map { event ->
    when (event) {
        is RemoteChatEvent.Opened -> ChatPiece.Backend(event.backend)
        is RemoteChatEvent.Delta -> ChatPiece.Delta(event.text, false)
        // The whole text came as deltas already; the end only marks the last piece.
        is RemoteChatEvent.Completed -> ChatPiece.Delta("", true)
    }
}

/** `model rate`. */
suspend fun modelRateCore(
    io: TrainingCommandIo,
    controller: TrainingController,
): JsonElement {
    val modelId = io.arg(0, "modelId")
    // --verdict is required and checked against the Verdict wire values after trimming and
    // lowercasing.
    val verdictRaw = io.invocation.option("verdict") ?: throw CliFailure(missingArg("--verdict"))
    val verdict = Verdict.fromWire(verdictRaw.trim().lowercase())
        ?: throw CliFailure(unknownValue("--verdict", verdictRaw, MODEL_RATE_VERDICTS))

    val promptFlag = io.invocation.option("prompt")
    val outputFlag = io.invocation.option("output")
    val sampleSource = io.invocation.option("sample")
    // A sample cannot be combined with either of the flags, even when only one of them is given.
    if (sampleSource != null && (promptFlag != null || outputFlag != null)) {
        throw CliFailure(CliError("bad_usage", "Pass --sample, or --prompt with --output, not both."))
    }
    // Both branches produce the same triple: prompt turns, output text and an optional correction.
    val (prompt, output, embeddedCorrection) = if (sampleSource != null) {
        sampleOf(readJsonInput(io, sampleSource, "the sample"))
    } else {
        if (promptFlag == null || outputFlag == null) {
            throw CliFailure(
                CliError(
                    "bad_usage",
                    "`model rate` needs the reply it rates: --prompt <text> --output <text>, or --sample.",
                ),
            )
        }
        // The flag form gives a single user turn and no embedded correction.
        Triple(listOf(PromptMessage("user", promptFlag)), outputFlag, null)
    }

    val compareModel = io.invocation.option("compare-model")?.trim()?.takeIf { it.isNotEmpty() }
    // A non-blank --correction overrides any correction carried in the sample.
    val correction = io.invocation.option("correction")?.takeIf { it.isNotBlank() } ?: embeddedCorrection
    // The source is "compare" when a compare model is named and "chat" otherwise; createdAt is
    // wall-clock milliseconds.
    val sample = ModelTestSample(
        modelId = modelId,
        compareModelId = compareModel,
        source = if (compareModel != null) "compare" else "chat",
        prompt = prompt,
        output = output,
        verdict = verdict,
        correction = correction,
        createdAt = System.currentTimeMillis(),
    )
    val id = try {
        // The id returned by recordFeedback identifies the stored sample in both the progress line
        // and the result.
        controller.recordFeedback(sample)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    val forModel = try {
        // The model's feedback list is read after the sample was recorded, and only its size is
        // reported.
        controller.feedback(modelId)
    } catch (e: TrainingException) {
        throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
        throw CliFailure(
            CliError(
                "bundle_corrupt",
                e.message ?: "the trainer bundle in this build is corrupt",
                FailureCodes.remedy("bundle_corrupt"),
            ),
        )
    }
    io.progress("[model] rated $modelId ${verdict.wire} (sample $id; ${forModel.size} for this model)")
    return buildJsonObject {
        put("id", id)
        put("samples_for_model", forModel.size)
    }
}

/** The sample shape — `{prompt, output, correction?}`. */
private fun sampleOf(root: JsonElement): Triple<List<PromptMessage>, String, String?> {
    // Shared only by `model rate --sample`; its errors name --sample.
    val obj = root as? JsonObject
        ?: throw CliFailure(CliError("bad_usage", "--sample must be a JSON object."))
    val promptElement = obj["prompt"]
    // A non-string primitive, an object or an absent prompt becomes null and is refused below.
    val prompt = when (promptElement) {
        is JsonPrimitive -> if (promptElement.isString) listOf(PromptMessage("user", promptElement.content)) else null
        is JsonArray -> promptMessages(promptElement, "--sample.prompt")
        else -> null
    }
    if (prompt == null) {
        throw CliFailure(CliError("bad_usage", "--sample needs \"prompt\": a string or messages."))
    }
    val output = obj.string("output")
        ?: throw CliFailure(CliError("bad_usage", "--sample needs \"output\"."))
    // The correction is optional; a non-string value is treated as absent.
    return Triple(prompt, output, obj.string("correction"))
}

/**
 * Returns null for an absent key, a nested object or array, JSON null, or a number or boolean;
 * only JSON strings yield content.
 */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

// ── embedded entry points ────────────────────────────────────────────────────

suspend fun modelInfo(scope: EmbeddedCommandScope): JsonElement =
    modelInfoCore(scope.trainingIo(), RegistryRecords(TrainingBindings.registry(scope.graph)))

/**
 * Removal goes through the training controller, whose refusals come back as outcomes.
 */
suspend fun modelRm(scope: EmbeddedCommandScope): JsonElement =
    modelRmCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

/**
 * Rating records feedback through the same controller binding as removal.
 */
suspend fun modelRate(scope: EmbeddedCommandScope): JsonElement =
    modelRateCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun modelImport(scope: EmbeddedCommandScope): JsonElement {
    // The path is resolved in this shell; the licence is confirmed before the
    // import starts.
    val io = scope.trainingIo()
    // The path is resolved and checked before the licence prompt, so a bad path fails before the
    // user is asked anything.
    val request = confirmImportLicence(io, modelImportRequest(io, localPath = true))
    // Import, convert and compare all take the desktop controller and run as foreground actions.
    val controller = TrainingBindings.desktop(scope.graph)
    io.progress("[model] importing ${request.path} (${request.mode.wire})")
    // The import's outcome is reported under the "model" key.
    return followToSettlement(
        io = io,
        controller = controller,
        handle = controller.execute(ForegroundAction.Import(request)),
        resultKey = "model",
        shutdown = FollowSignal.shutdownHook(),
        disposeNotice = { foregroundStopText(controller) },
    )
}

/**
 * Unlike import, no licence prompt and no progress line precede the action.
 */
suspend fun modelConvert(scope: EmbeddedCommandScope): JsonElement {
    val io = scope.trainingIo()
    val request = convertRequest(io)
    val controller = TrainingBindings.desktop(scope.graph)
    return followToSettlement(
        io = io,
        controller = controller,
        handle = controller.execute(ForegroundAction.Convert(request)),
        resultKey = "model",
        shutdown = FollowSignal.shutdownHook(),
        disposeNotice = { foregroundStopText(controller) },
    )
}

/**
 * Compare reports its settled result under "compare" rather than "model".
 */
suspend fun modelCompare(scope: EmbeddedCommandScope): JsonElement {
    val io = scope.trainingIo()
    val request = compareRequest(io)
    val controller = TrainingBindings.desktop(scope.graph)
    return followToSettlement(
        io = io,
        controller = controller,
        handle = controller.execute(ForegroundAction.Compare(request)),
        resultKey = "compare",
        shutdown = FollowSignal.shutdownHook(),
        disposeNotice = { foregroundStopText(controller) },
    )
}

/**
 * `model chat`.
 *
 * When a training owner on this host advertises its Local API (through
 * `owner.lock`), the prompt is forwarded to it over loopback. Otherwise the
 * model runs in this process and everything is unloaded once the reply is
 * out.
 */
suspend fun modelChat(scope: EmbeddedCommandScope): JsonElement {
    val io = scope.trainingIo()
    // The id and all option parsing are checked before any owner lookup or model load.
    val modelId = io.arg(0, "modelId")
    val messages = chatMessages(io)
    val maxTokens = chatMaxTokens(io)

    // Owner detection comes first; the in-process router is used only when it returns no port.
    val ownerPort = ownerWithApi(scope)
    if (ownerPort != null) {
        io.progress("[chat] forwarding to the training owner's Local API on 127.0.0.1:$ownerPort")
        val endpoint = "http://127.0.0.1:$ownerPort"
        // The HTTP client is closed in the finally block, after modelChatCore has consumed the
        // whole stream or failed.
        val http = OwnerForwarder.defaultClient()
        try {
            // No stored consent is offered and none is recorded.
            val bootstrap = RemoteCredentialBootstrap(
                endpoint = endpoint,
                clientId = "seldaro-cli",
                store = { _ -> null },
                save = { _, _ -> },
                http = http,
            )
            // The credential bootstrap and the chat client share one endpoint and HTTP client.
            val client = RemoteChatClient(endpoint, bootstrap, http)
            return modelChatCore(io, modelId, remoteChatPieces(client, modelId, messages, maxTokens))
        } finally {
            http.close()
        }
    }

    val router = TrainingBindings.router(scope.graph)
    // The runCatching block drops any unload error, so the chat's own result or exception is what
    // propagates.
    return try {
        modelChatCore(io, modelId, inProcessPieces(router, modelId, messages, maxTokens))
    } finally {
        // Unload what this command loaded, even when cancelled.
        withContext(NonCancellable) { runCatching { router.unloadAll() } }
    }
}

/** The embedded leg: the engine in this process, for hosts with no owner. */
private fun inProcessPieces(
    router: InferenceRouter,
    modelId: String,
    messages: List<PromptMessage>,
    maxTokens: Int?,
): Flow<ChatPiece> = flow {
        // The model is resolved only when the flow is collected, so a load failure surfaces inside
        // modelChatCore's error mapping.
        val engine = router.engineFor(modelId)
        // The backend label is emitted before any text, so the progress line can name it.
        emit(ChatPiece.Backend(engine.backendLabel ?: "in-process"))
        val params = ChatParams(maxTokens = maxTokens)
        // Any role other than system or assistant is sent as a user turn.
        val engineMessages = messages.map { m ->
            when (m.role) {
                "system" -> ChatMessage.System(m.content)
                "assistant" -> ChatMessage.Assistant(m.content)
                else -> ChatMessage.User(m.content)
            }
        }
        // A slow consumer backpressures the token stream through `emit`.
        engine.chat(engineMessages, params).collect { piece -> emit(ChatPiece.Delta(piece, false)) }
    }

/**
 * The Local API port of a running training owner on this host, or null when
 * there is no owner, it advertises no port, or it is a foreground owner.
 */
private fun ownerWithApi(scope: EmbeddedCommandScope): Int? {
    // Settings are optional in the graph; TrainingDirs receives null when none is bound.
    val settings = scope.graph.getOrNull<Settings>()
    val paths = TrainingDirs(settings = settings)
    val root = paths.root()
    // The lock file is checked before the lease is read.
    if (!File(root, "owner.lock").exists()) return null
    // Any failure while reading the lease counts as no owner, so chat falls back to the in-process
    // engine.
    val current = runCatching { OwnerLease(root).current() }.getOrNull() ?: return null
    // Foreground owners are skipped, so chat runs in this process even while such an owner holds
    // the lease.
    if (current.kind == OwnerKind.FOREGROUND) return null
    // Returns the advertised port, which may itself be null when the owner publishes none.
    return current.apiPort
}
