/*
 * Turns the artifact events of a finished training or export run into entries in the local model
 * registry. `promote` reads the run's event log, spec and export file to decide whether to
 * register and to work out lineage, license, task and display name. It then sends each artifact to
 * a helper by kind: GGUF files and GGUF LoRAs go through `promoteTrained`, and adapter or merged
 * directories are registered in place through `registerLineageOnly`. Each helper returns a
 * `Registration`, and `promote` uses it to append a `registered` event, emit a warning, or stop
 * with a failure.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.LicenseProvenance
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.registry.LineageInfo
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelFormat
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.engine.registry.ModelOrigin
import com.seldaro.ai.engine.registry.PromoteMode
import com.seldaro.ai.engine.registry.PromoteResult
import com.seldaro.ai.engine.registry.TrainedArtifact
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.TrainingJobRecord
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Promotes a run's output artifacts into the local registry.
 */
class ArtifactPromoter internal constructor(private val engine: JobEngine) {

    /**
     * A getter rather than a stored value, so `engine.deps` is read again on every use.
     */
    private val deps get() = engine.deps

    /**
     * Registers the run's latest artifacts and returns the ids that were registered.
     */
    suspend fun promote(record: TrainingJobRecord): PromotionOutcome {
        val run = engine.layout.run(record.id)
        val events = engine.reader.all(record.id)
        // Only the newest event per kind and variant survives here, so an artifact that was
        // re-emitted is promoted once, from its last path and hash.
        val artifacts = latestArtifacts(events)
        val verification = verificationByArtifact(events)
        // Ids already carried by a `registered` event.
        val alreadyAnnounced = events
            .filter { it.str("type") == "registered" }
            .mapNotNull { it.str("model_id") }.toSet()

        // With no stored spec JSON, `spec` is null and every spec-based lookup below falls back to
        // its default.
        val spec = record.specJson?.let { EventReader.parse(it) }
        val export = ControllerFiles.readObject(run.exportJson)

        // Registration is on unless `output.register` is "false".
        val hfDirExport = record.kind == JobKind.EXPORT &&
            export?.obj("source")?.str("kind") == "hf_dir"
        // Export jobs read the flag from the export file and other jobs read it from the spec. A
        // missing file, a missing key, or any value other than the literal "false" keeps
        // registration on.
        val register = if (record.kind == JobKind.EXPORT) {
            (export?.obj("output")?.get("register") as? JsonPrimitive)?.content != "false"
        } else {
            (spec?.obj("output")?.get("register") as? JsonPrimitive)?.content != "false"
        }
        // Returning here skips every registry lookup, so a run with registration off appends no
        // events and changes no registry state.
        if (!register) return PromotionOutcome.Ok(emptyList())

        // A bundle adapter is looked up only for `hf_dir` exports that name a `registry_id`.
        // Otherwise it is null and lineage and license come from the spec.
        val bundleAdapter: LocalModelRecord? = if (hfDirExport) {
            export?.obj("source")?.str("registry_id")?.let { deps.registry.get(it) }
        } else {
            null
        }
        val lineage = lineageFor(record, spec, run, bundleAdapter)
        // The bundle adapter's license wins over the one derived from the spec's `base_model`.
        // Either can be null.
        val baseLicense = bundleAdapter?.license ?: spec?.obj("base_model")?.let { baseLicense(it) }
        // Defaults to "chat" when neither source names a task. A task name with no matching
        // `ModelTask` later becomes a null task in `taskOf`.
        val task = if (record.kind == JobKind.EXPORT) {
            export?.str("task")
        } else {
            spec?.obj("output")?.str("task")
        } ?: "chat"
        // Fallback order is the export's output display name, then the spec's output display name,
        // then the spec name, then the job record name.
        val displayBase = export?.obj("output")?.str("display_name")
            ?: spec?.obj("output")?.str("display_name")
            ?: spec?.str("name")
            ?: record.name

        val promoted = mutableListOf<String>()
        for (artifact in artifacts) {
            // Kinds other than the five listed give null and are skipped silently by the
            // `continue`, with no warning.
            val outcome = when (artifact.kind) {
                "gguf" -> promoteGguf(
                    record, run, artifact, hfDirExport, export, lineage, verification, task, displayBase, baseLicense,
                )

                "gguf_lora" ->
                    promoteLora(record, run, artifact, lineage, verification, displayBase, baseLicense)

                "adapter_mlx",
                "adapter_peft",
                "merged_hf",
                -> registerLineageOnly(record, run, artifact, lineage, displayBase)

                else -> null
            } ?: continue

            when (outcome) {
                is Registration.Done -> {
                    // Ids that were already registered are included too, because `promoted()` maps
                    // `AlreadyRegistered` to `Done`.
                    promoted += outcome.record.id
                    // Re-running promotion on the same run therefore does not append a second
                    // `registered` event for an id already in the log.
                    if (outcome.record.id !in alreadyAnnounced) {
                        engine.appendOwner(
                            record.id, record.attempt, "registered",
                            buildJsonObject {
                                put("model_id", outcome.record.id)
                                put("kind", outcome.record.kind.wire)
                                // The registry record's verification may be null, which is written
                                // as "n/a".
                                put("verification", outcome.record.verification ?: "n/a")
                                put("path", outcome.record.path)
                            },
                        )
                    }
                }

                is Registration.Skipped ->
                    engine.ownerWarning(record.id, record.attempt, outcome.code, outcome.message)
                // A refusal fails the whole promotion.
                is Registration.Refused -> return PromotionOutcome.Failed(outcome.code, outcome.message)
            }
        }
        return PromotionOutcome.Ok(promoted)
    }

    private suspend fun promoteGguf(
        record: TrainingJobRecord,
        run: RunDirLayout,
        artifact: ArtifactEvent,
        hfDirExport: Boolean,
        export: JsonObject?,
        lineage: LineageInfo,
        verification: Map<String, String>,
        task: String,
        displayBase: String,
        baseLicense: String?,
    ): Registration? {
        // A GGUF with no variant is only skipped with a warning, and the loop goes on to the next
        // artifact.
        val variant = artifact.variant
            ?: return Registration.Skipped("register_failed", "a gguf artifact has no variant")
        val source = run.resolveInside(artifact.path) ?: return missing(artifact)
        if (!source.isFile) return missing(artifact)

        // For `hf_dir` exports the id is built from the export's `id_prefix` plus the variant. A
        // missing prefix returns the same refusal as a missing file.
        val id = try {
            if (hfDirExport) {
                ModelInstallId.withVariant(
                    export?.obj("output")?.str("id_prefix") ?: return missing(artifact),
                    variant,
                )
            } else {
                ModelInstallId.forRun(record.id, variant)
            }
        } catch (e: IllegalArgumentException) {
            // Unidentifiable install => refuse to promote; the bytes stay in the run dir.
            return Registration.Refused(
                "register_failed", "no valid registry id for ${artifact.path}: ${e.message}",
            )
        }

        // With variant "q4_k_m" the display name becomes "<base> (q4_k_m)", cut to 80 characters.
        // Verification is looked up under "gguf_q4_k_m" and falls back to "skipped" when no verify
        // events name that artifact.
        val trained = TrainedArtifact(
            id = id,
            sourcePath = source.path,
            variant = variant,
            displayName = "$displayBase ($variant)".take(MAX_DISPLAY_NAME),
            origin = if (hfDirExport) ModelOrigin.CONVERTED else ModelOrigin.TRAINED,
            kind = ModelKind.MODEL,
            task = taskOf(task),
            lineage = lineage,
            verification = verification["gguf_$variant"] ?: VERIFICATION_SKIPPED,
            baseLicense = baseLicense,
            expectedSha256 = artifact.sha256,
            mode = PromoteMode.HARDLINK_OR_COPY,
        )
        return deps.registry.promoteTrained(trained).promoted()
    }

    private suspend fun promoteLora(
        record: TrainingJobRecord,
        run: RunDirLayout,
        artifact: ArtifactEvent,
        lineage: LineageInfo,
        verification: Map<String, String>,
        displayBase: String,
        baseLicense: String?,
    ): Registration? {
        // The LoRA must resolve inside the run directory and be a regular file, or the whole
        // promotion is refused.
        val source = run.resolveInside(artifact.path)?.takeIf { it.isFile } ?: return missing(artifact)
        val meta = artifact.meta
        val basePath = meta?.str("base_path")?.let { run.resolveInside(it) }
        val baseSha = meta?.str("base_sha256")
        var baseModelId: String? = meta?.str("base_model_id")

        // A GGUF LoRA needs its converted base: reuse the base id the artifact names,
        // otherwise register the base from the run directory first.
        if (baseModelId == null && basePath != null && basePath.isFile && baseSha != null) {
            // The id depends only on `base_sha256`, the variant is fixed to "q8_0", and lineage
            // carries only the base reference. No `mode` is passed, so the registry's default mode
            // applies.
            val converted = TrainedArtifact(
                id = ModelInstallId.forConvertedBase(baseSha),
                sourcePath = basePath.path,
                variant = "q8_0",
                displayName = "Base of $displayBase (q8_0)".take(MAX_DISPLAY_NAME),
                origin = ModelOrigin.CONVERTED,
                kind = ModelKind.MODEL,
                lineage = LineageInfo(baseRef = lineage.baseRef),
                verification = VERIFICATION_SKIPPED,
                baseLicense = baseLicense,
                expectedSha256 = baseSha,
            )
            // Because `promoted()` yields only `Done` or `Refused`, a failed base registration
            // refuses the LoRA and, through `promote`, the whole run.
            baseModelId = when (val r = deps.registry.promoteTrained(converted).promoted()) {
                is Registration.Done -> r.record.id
                else -> return r // a failed base registration is returned as is
            }
        }
        // Reached when the meta names no base id and no usable base file with a hash is present.
        // This is a skip rather than a refusal, so other artifacts still register.
        if (baseModelId == null) {
            // The LoRA GGUF names no converted base; skip with a warning.
            return Registration.Skipped(
                "register_failed",
                "the LoRA GGUF ${artifact.path} names no registered base GGUF; it stays in the run directory",
            )
        }

        // The adapter record is linked to its base through `baseModelId`, taken either from the
        // artifact meta or from the base registered just above.
        val trained = TrainedArtifact(
            id = ModelInstallId.forRun(record.id, "lora"),
            sourcePath = source.path,
            variant = "lora",
            displayName = "$displayBase (LoRA)".take(MAX_DISPLAY_NAME),
            origin = ModelOrigin.TRAINED,
            kind = ModelKind.ADAPTER_GGUF,
            lineage = lineage,
            verification = verification["gguf_lora"] ?: VERIFICATION_SKIPPED,
            baseLicense = baseLicense,
            baseModelId = baseModelId,
            expectedSha256 = artifact.sha256,
        )
        return deps.registry.promoteTrained(trained).promoted()
    }

    private suspend fun registerLineageOnly(
        record: TrainingJobRecord,
        run: RunDirLayout,
        artifact: ArtifactEvent,
        lineage: LineageInfo,
        displayBase: String,
    ): Registration? {
        // Uses `exists()` rather than `isFile` because these artifacts may be directories.
        val dir = run.resolveInside(artifact.path)?.takeIf { it.exists() } ?: return missing(artifact)
        // The `else` branch covers only `merged_hf`, since `promote` sends just the three listed
        // kinds here.
        val (variant, modelKind, format) = when (artifact.kind) {
            "adapter_mlx" -> Triple("adapter", ModelKind.ADAPTER_MLX, ModelFormat.MLX)
            "adapter_peft" -> Triple("adapter", ModelKind.ADAPTER_PEFT, ModelFormat.SAFETENSORS_DIR)
            else -> Triple("merged", ModelKind.MERGED_HF, ModelFormat.SAFETENSORS_DIR)
        }
        // Inside this initializer `record.id` still refers to the job-record parameter, because
        // the new local `record` is not in scope until its declaration completes.
        val record = LocalModelRecord(
            id = ModelInstallId.forRun(record.id, variant),
            displayName = "$displayBase ($variant)".take(MAX_DISPLAY_NAME),
            origin = ModelOrigin.TRAINED,
            kind = modelKind,
            format = format,
            location = ModelLocation.RUN,
            path = dir.path,
            sha256 = artifact.sha256,
            sizeBytes = artifact.bytes,
            arch = artifact.meta?.str("arch"),
            verification = "n/a",
            lineage = lineage,
            licenseProvenance = LicenseProvenance.INHERITED,
            licenseNote = "derivative",
        )
        return deps.registry.registerLineageOnly(record).promoted()
    }

    // ===== Helpers =================================================================

    /** Outcome of registering one artifact. */
    private sealed interface Registration {
        data class Done(val record: LocalModelRecord) : Registration
        data class Skipped(val code: String, val message: String) : Registration
        data class Refused(val code: String, val message: String) : Registration
    }

    /**
     * Both a fresh registration and an existing one count as success. A registry failure keeps its
     * own code inside the message under the common "register_failed" code.
     */
    private fun PromoteResult.promoted(): Registration = when (this) {
        is PromoteResult.Registered -> Registration.Done(record)
        is PromoteResult.AlreadyRegistered -> Registration.Done(record)
        is PromoteResult.Failed -> Registration.Refused("register_failed", "$code: $message")
    }

    private fun missing(artifact: ArtifactEvent) = Registration.Refused(
        "register_failed", "the ${artifact.kind} artifact ${artifact.path} is not in the run directory",
    )

    /**
     * Parsed from one `artifact` event. Kind and path are required, and the hash, size and meta
     * may be null.
     */
    data class ArtifactEvent(
        val kind: String,
        val variant: String?,
        val path: String,
        val sha256: String?,
        val bytes: Long?,
        val meta: JsonObject?,
    )

    /** The lineage a run's output records: spec + resolved identity + base. */
    private suspend fun lineageFor(
        record: TrainingJobRecord,
        spec: JsonObject?,
        run: RunDirLayout,
        bundleSourceAdapter: LocalModelRecord?,
    ): LineageInfo {
        // For bundle exports, the base reference and the parent are both the adapter's registry
        // id. The dataset and hash fields are left unset.
        if (bundleSourceAdapter != null) {
            return LineageInfo(
                jobId = record.id,
                baseRef = bundleSourceAdapter.id,
                parentModelId = bundleSourceAdapter.id,
            )
        }
        // The `resolved` block of the resolved-spec file, when present, overrides values from the
        // raw spec.
        val resolved = ControllerFiles.readObject(run.specResolved)?.obj("resolved")
        val base = spec?.obj("base_model")
        // For an HF base with repo "org/m" and resolved revision "abc", this gives "hf:org/m@abc".
        // Without a resolved revision it uses the spec's revision, then "main".
        val baseRef = when (base?.str("source")) {
            "registry" -> base?.str("id")
            "hf" -> "hf:${base?.str("repo")}@${resolved?.str("base_revision") ?: base?.str("revision") ?: "main"}"
            "path" -> base?.str("path")
            else -> null
        }
        val train = spec?.obj("dataset")?.obj("train")
        // Precedence is the resolved manifest hash, then the hash of the registered dataset named
        // by id, then a hash written directly in the spec.
        val datasetSha = resolved?.str("dataset_manifest_sha256")
            ?: train?.takeIf { it.str("source") == "dataset" }?.str("id")?.let { deps.datasets.get(it)?.sha256 }
            ?: train?.str("sha256")
        val parent = record.parentModelId
        return LineageInfo(
            jobId = record.id,
            datasetSha256 = datasetSha,
            resolvedHash = record.resolvedHash ?: resolved?.str("resolved_hash"),
            specHash = record.specHash,
            baseRef = baseRef,
            parentModelId = parent,
        )
    }

    /**
     * Registry bases take their license from the registry record, and HF bases take it from the
     * trainable-base catalog by repo. Any other source, such as "path", yields null.
     */
    private suspend fun baseLicense(base: JsonObject): String? = when (base.str("source")) {
        "registry" -> base.str("id")?.let { deps.registry.get(it)?.license }
        "hf" -> base.str("repo")?.let { TrainableBaseCatalog.byRepo(it)?.license }
        else -> null
    }

    /**
     * Matches the enum constant name ignoring case. Any string that matches none, including the
     * "chat" default if no constant has that name, gives null.
     */
    private fun taskOf(task: String): ModelTask? =
        ModelTask.entries.firstOrNull { it.name.equals(task, ignoreCase = true) }

    companion object {
        const val VERIFICATION_PASSED = "passed"
        const val VERIFICATION_SKIPPED = "skipped"
        const val VERIFICATION_GATE_FAILED = "gate_failed"
        /**
         * Limit applied with `take`, so longer display names are cut, not rejected.
         */
        private const val MAX_DISPLAY_NAME = 80

        /**
         * `associateBy` keeps the last event for each (kind, variant) key, while the result order
         * follows where each key first appeared. For example, gguf/q4 at path A and then at path B
         * yields one entry with path B. Events lacking kind or path are dropped.
         */
        fun latestArtifacts(events: List<JsonObject>): List<ArtifactEvent> =
            events.filter { it.str("type") == "artifact" }
                .mapNotNull { e ->
                    ArtifactEvent(
                        kind = e.str("kind") ?: return@mapNotNull null,
                        variant = e.str("variant"),
                        path = e.str("path") ?: return@mapNotNull null,
                        sha256 = e.str("sha256"),
                        bytes = (e["bytes"] as? JsonPrimitive)?.longOrNull,
                        meta = e.obj("meta"),
                    )
                }
                .associateBy { it.kind to it.variant }
                .values.toList()

        /** Map each artifact to its weight-verification outcome. */
        fun verificationByArtifact(events: List<JsonObject>): Map<String, String> {
            // Groups (check, passed) pairs by artifact name. `passed` is true only when the JSON
            // value's content is "true", and a missing value counts as a failure.
            val byArtifact = mutableMapOf<String, MutableList<Pair<String?, Boolean>>>()
            for (e in events) {
                if (e.str("type") != "verify") continue
                val artifact = e.str("artifact") ?: continue
                val passed = (e["passed"] as? JsonPrimitive)?.content == "true"
                byArtifact.getOrPut(artifact) { mutableListOf() } += e.str("check") to passed
            }
            return byArtifact.mapValues { (_, checks) ->
                when {
                    // Any failed check fails the gate. For example, [parity passed, load failed]
                    // gives "gate_failed", [parity passed] gives "passed", and [load passed] alone
                    // gives "skipped".
                    checks.any { !it.second } -> VERIFICATION_GATE_FAILED
                    checks.any { it.first == "parity" && it.second } -> VERIFICATION_PASSED
                    else -> VERIFICATION_SKIPPED
                }
            }
        }
    }
}
