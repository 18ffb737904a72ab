package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSettlement
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.Transition
import com.seldaro.ai.training.spec.Jcs
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.spec.SpecValidator
import com.seldaro.ai.training.trainingJson
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Constructs jobs: it turns a submitted request into a persisted row + run directory inputs,
 * then hands it to the engine. A request goes in, a `QUEUED` row comes out.
 */
class JobFactory(
    private val engine: JobEngine,
) {
    private val deps get() = engine.deps

    /**
     * Validate the spec, seed the `QUEUED` row, and return its id. Idempotent: the same
     * idempotency key replays the existing job within [IDEMPOTENCY_WINDOW_MILLIS]; the same key
     * with a DIFFERENT spec is `idempotency_conflict` (409).
     */
    suspend fun train(
        specText: String,
        idempotencyKey: String?,
        submittedBy: String,
    ): StartResult {
        val localIssues = SpecValidator.validate(specText)
        if (!localIssues.ok) throw specInvalid(localIssues.issues)
        // The cast holds because a passing validation yields a JSON object.
        val spec = localIssues.element as JsonObject
        // A passing validation without a hash is still reported as spec_invalid, with the same
        // issue list.
        val specHash = localIssues.specHash ?: throw specInvalid(localIssues.issues)

        // Host-aware validation: datasets, registry and path policy of this host.
        val hostIssues = SpecHostChecks(deps.datasets, deps.registry, deps.pathPolicy).issues(spec)
        // Only errors block the submit. Host warnings pass, and on failure the local and host
        // issues are reported together.
        if (hostIssues.any { it.isError }) {
            throw specInvalid(localIssues.issues + hostIssues)
        }

        // Idempotency: only keys used within the window count.
        if (idempotencyKey != null) {
            // Only keys used after now minus IDEMPOTENCY_WINDOW_MILLIS are matched, so a key
            // reused after 24 h starts a new job instead of replaying.
            val existing = deps.store.findByIdempotencyKey(
                idempotencyKey,
                engine.nowMillis() - IDEMPOTENCY_WINDOW_MILLIS,
            )
            if (existing != null) {
                // Specs are compared by spec hash, so a resubmission with the same hash replays,
                // and any other hash under the same key is a 409.
                if (existing.specHash != specHash) {
                    throw TrainingException(
                        code = "idempotency_conflict",
                        message = "idempotency key '$idempotencyKey' was used for job " +
                            "${existing.id} with a different spec",
                        status = 409,
                    )
                }
                // A replay reports the existing job's current state, which need not be QUEUED.
                return StartResult.forJob(existing.id, existing.state, idempotent = true)
            }
        }

        // Admission inputs from the spec — parseable because it validated.
        val runtime = obj(spec, "runtime")
        val method = obj(spec, "method")
        val base = obj(spec, "base_model")
        val lineage = obj(spec, "lineage")
        val backend = runtime?.let { str(it, "backend") } ?: "auto"
        // The accelerator is required unless require_accelerator is exactly the literal false; an
        // absent key, JSON null or any other value keeps it required.
        val requireGpu = (runtime?.get("require_accelerator") as? JsonPrimitive)?.content != "false"
        val objective = method?.let { str(it, "objective") } ?: "sft"
        val adapter = method?.let { str(it, "adapter") } ?: "lora"
        // paramCount stays null for any other source, or when the registry or catalog has no
        // entry.
        val paramCount = when (base?.let { str(it, "source") }) {
            "registry" -> base?.let { str(it, "id") }?.let { deps.registry.get(it) }?.paramCount
            "hf" -> base?.let { str(it, "repo") }?.let { TrainableBaseCatalog.byRepo(it) }?.paramCount
            else -> null
        }
        val admission = AdmissionInput("", JobKind.TRAIN, spec, backend, requireGpu, objective, adapter, paramCount)
        // A failed capability reading leaves the report null.
        val report = runCatching { engine.capabilities() }.getOrNull()
        val warnings = AdmissionPolicy(deps.runtime, deps.layout.root, null, deps.memory)
            .checkAtSubmit(admission, report)

        // The canonical form is stored on the row and written to the spec file, so both hold the
        // same bytes.
        val canonical = Jcs.canonicalize(spec)
        val id = engine.newJobId()
        val now = engine.nowMillis()
        // The lineage parent_model wins over a registry base id. A missing backend is recorded as
        // "auto" and a missing priority as 0.
        val row = TrainingJobRecord(
            id = id,
            kind = JobKind.TRAIN,
            state = JobState.QUEUED,
            phase = "waiting",
            name = str(spec, "name") ?: id,
            specJson = canonical,
            specHash = specHash,
            specVersion = (spec["spec_version"] as? JsonPrimitive)?.longOrNull?.toInt(),
            host = deps.hostName,
            runtimeProfile = runtime?.let { str(it, "backend") } ?: "auto",
            runDir = deps.layout.run(id).dir.path,
            priority = (runtime?.get("priority") as? JsonPrimitive)?.longOrNull?.toInt() ?: 0,
            parentJobId = lineage?.let { str(it, "parent_job") },
            parentModelId = lineage?.let { str(it, "parent_model") }
                ?: base?.takeIf { str(it, "source") == "registry" }?.let { str(it, "id") },
            submittedBy = submittedBy,
            idempotencyKey = idempotencyKey,
            createdAt = now, updatedAt = now,
        )
        // The spec file is written by the callback that submit is given.
        engine.submit(row, warnings) { dirs ->
            ControllerFiles.writeAtomically(dirs.specJson, canonical)
        }
        return StartResult.forJob(id, JobState.QUEUED, idempotent = false)
    }

    /**
     * Re-queue a failed-but-retryable or interrupted job.
     *
     * Overrides must change per-device batch AND grad-accum together so the effective batch
     * stays the one the run was trained with, and the pinned runtime's lock must not have
     * changed since the run; anything else is `resume_env_mismatch`.
     */
    suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult {
        val row = require(jobId)
        // A purged job is refused before the settled check, whatever its state.
        if (row.purgedAt != null) throw notRetryable(jobId, "its run directory was deleted")
        // An interrupted job may be resumed even when its row is not settled.
        if (!row.settled && row.state != JobState.INTERRUPTED) throw notSettled(row)
        // INTERRUPTED is accepted even when isResumable would reject it, for example without a
        // checkpoint.
        val resumable = JobSettlement.isResumable(row.state, row.failureRetryable == true, row.hasCheckpoint) ||
            row.state == JobState.INTERRUPTED
        if (!resumable) {
            // Order matters for the message: a non-retryable failure is named before a missing
            // checkpoint.
            val why = when {
                row.state == JobState.FAILED && row.failureRetryable != true ->
                    "its failure (${row.failureCode}) is not retryable"
                !row.hasCheckpoint -> "it has no checkpoint to resume from"
                else -> "a ${row.state.wire} job cannot be resumed"
            }
            throw notRetryable(jobId, why)
        }

        // An empty override set counts as none, so checkOverrides is skipped and only the
        // environment is checked.
        val effective = overrides?.takeIf { !it.isEmpty() }
        if (effective != null) checkOverrides(row, effective)
        checkEnvironment(row)

        val applied = engine.signal(jobId, JobSignal.Resume(effective))
        // Any result other than Ok is read as Illegal to take its reason.
        if (applied !is Transition.Ok) throw notRetryable(jobId, (applied as Transition.Illegal).reason)
        return StartResult.forJob(jobId, applied.to, idempotent = false)
    }

    /** Reject an override that would change the effective batch (and so the tuned learning rate). */
    private fun checkOverrides(row: TrainingJobRecord, overrides: ResumeOverrides) {
        val bs = overrides.perDeviceBatchSize
        val ga = overrides.gradientAccumulationSteps
        // Both values are required and must be positive. Giving only one is refused even when it
        // alone would keep the product.
        if (bs == null || ga == null || bs <= 0 || ga <= 0) {
            throw TrainingException(
                code = "resume_env_mismatch",
                message = "a resume override must give both per_device_batch_size and " +
                    "gradient_accumulation_steps (> 0)",
                status = 409,
            )
        }
        // Widened to Long before multiplying so a large Int product cannot overflow. For example,
        // 8 × 4 = 32 must equal the original 32.
        val newEffective = bs.toLong() * ga
        // With no readable baseline the override is accepted unchecked.
        val original = originalEffectiveBatch(row) ?: return // unknown baseline — cannot reject safely
        if (newEffective != original) {
            throw TrainingException(
                code = "resume_env_mismatch",
                message = "the overrides give an effective batch of $newEffective; the run was " +
                    "trained with $original (per_device_batch_size × gradient_accumulation_steps " +
                    "must stay equal)",
                status = 409,
            )
        }
    }

    private fun originalEffectiveBatch(row: TrainingJobRecord): Long? {
        val layout = deps.layout.run(row.id)
        // The resolved spec in the run directory is read first, and the row's stored spec only if
        // that gives no full pair.
        val resolved = ControllerFiles.readObject(layout.specResolved)?.let { obj(it, "resolved") }
        val bs = resolved?.let { long_(it, "per_device_batch_size") }
        // The resolved spec may hold the accumulation steps under `hyperparameters` or flat; read both.
        val ga = resolved?.let { obj(it, "hyperparameters") }?.let { long_(it, "gradient_accumulation_steps") }
            ?: resolved?.let { long_(it, "gradient_accumulation_steps") }
        // For example, batch 4 and 8 accumulation steps give 32.
        if (bs != null && ga != null) return bs * ga
        // Fallback: the spec stored on the row.
        row.specJson?.let { spec ->
            val hp = EventReader.parse(spec)?.let { obj(it, "hyperparameters") }
            if (hp != null) {
                // When hyperparameters exists but lacks either value, the result is null. Values
                // outside hyperparameters in the row spec are not read.
                val hBs = long_(hp, "per_device_batch_size") ?: return null
                val hGa = long_(hp, "gradient_accumulation_steps") ?: return null
                return hBs * hGa
            }
        }
        return null
    }

    /** Refuse a resume when the pinned runtime's lock has changed since the run started. */
    private fun checkEnvironment(row: TrainingJobRecord) {
        val layout = deps.layout.run(row.id)
        // The baseline lock comes from runtime.json, else from the resolved spec. With neither,
        // the check is skipped.
        val baseline = ControllerFiles.readObject(layout.runtimeJson)?.let { str(it, "lock_sha256") }
            ?: ControllerFiles.readObject(layout.specResolved)?.let { obj(it, "resolved") }
                ?.let { str(it, "lock_sha256") }
            ?: return
        val profile = row.runtimeProfile ?: return
        // If the launch for the profile fails or gives no lock, the resume is allowed.
        val current = runCatching { deps.runtime.launchFor(profile) }.getOrNull()?.lockSha256 ?: return
        // Only the first 12 characters of each lock are shown in the message.
        if (current != baseline) {
            throw TrainingException(
                code = "resume_env_mismatch",
                message = "the $profile runtime changed since the job ran (lock " +
                    "${baseline.take(12)} → ${current.take(12)})",
                status = 409,
            )
        }
    }

    /** Re-run only the export pipeline of a job that failed in export. */
    suspend fun retryExport(jobId: String): StartResult {
        val row = require(jobId)
        // Only FAILED rows with an export-retryable failure code qualify.
        if (row.state != JobState.FAILED || !FailureCodes.isExportRetryable(row.failureCode)) {
            throw notRetryable(jobId, "only a job that FAILED in export " +
                "(export_*, gguf_*, quantize_failed) can retry export")
        }
        // A spec with no GGUF artifact has no pipeline to re-run.
        if (row.kind == JobKind.TRAIN) {
            val spec = row.specJson?.let { EventReader.parse(it) }
            if (ExportJob.exportArtifacts(spec).isEmpty()) {
                throw notRetryable(jobId, "the spec asks for no GGUF artifact")
            }
        }
        val applied = engine.signal(jobId, JobSignal.RetryExport)
        if (applied !is Transition.Ok) throw notRetryable(jobId, (applied as Transition.Illegal).reason)
        return StartResult.forJob(jobId, applied.to, idempotent = false)
    }

    /** Retry the registration of a job that failed with `register_failed`. */
    suspend fun retryRegistration(jobId: String): JobState {
        val row = require(jobId)
        if (row.state != JobState.FAILED || row.failureCode != "register_failed") {
            throw notRetryable(jobId, "only a job that FAILED with register_failed can retry registration")
        }
        val applied = engine.signal(jobId, JobSignal.RetryRegistration)
        if (applied !is Transition.Ok) throw notRetryable(jobId, (applied as Transition.Illegal).reason)
        return applied.to
    }

    /**
     * Delete a settled job's run directory. Returns true when it is already purged or the
     * delete signal was accepted.
     */
    suspend fun delete(jobId: String): Boolean {
        val row = require(jobId)
        if (!row.settled) throw notSettled(row)
        // Deleting an already purged job returns true without sending a signal.
        if (row.purgedAt != null) return true // already purged
        // Returns false when the engine refuses the delete.
        return engine.signal(jobId, JobSignal.Delete) is Transition.Ok
    }

    // ── Owner-job factories (PROVISION / IMPORT / EXPORT / EVAL) ───────────────────────────────

    /** Queue a job that sets up a training runtime. */
    suspend fun provision(profile: String?, buildLlamaCpp: Boolean, submittedBy: String): StartResult {
        val id = engine.newJobId()
        val request = buildJsonObject {
            // A null profile is written as JSON null.
            put("profile", profile)
            put("build_llama_cpp", buildLlamaCpp)
        }
        val suffix = profile?.let { " ($it)" } ?: ""
        submitOwnerJob(id, JobKind.PROVISION, "Set up training runtime$suffix", submittedBy) { dirs ->
            ControllerFiles.writeAtomically(dirs.provisionRequest, request.toString())
        }
        return StartResult.forJob(id, JobState.QUEUED, false)
    }

    /**
     * Queue the import of an existing local model. `accept_license` is the recorded consent that
     * the user has the right to use those weights.
     */
    suspend fun import(request: ModelImportRequest, submittedBy: String): StartResult {
        if (!request.acceptLicense) {
            throw TrainingException(
                code = "license_not_accepted",
                message = "importing a model needs the confirmation that you have the right to " +
                    "use it (accept_license)",
                hint = "re-run with accept_license: true (CLI: --yes)",
                status = 422,
            )
        }
        // Reject invalid conversion artifacts before queuing.
        request.convert?.let { ExportJob.validateArtifacts(it, allowLora = false) }
        val id = engine.newJobId()
        // With no name given, the last segment of the path is used.
        val name = request.name ?: File(request.path).name
        submitOwnerJob(id, JobKind.IMPORT, "Import $name", submittedBy) { dirs ->
            ControllerFiles.writeAtomically(
                dirs.importRequest,
                trainingJson.encodeToString(ModelImportRequest.serializer(), request),
            )
        }
        return StartResult.forJob(id, JobState.QUEUED, false)
    }

    /** Queue the conversion of a registered HF directory model (`merged_hf`) as an EXPORT job. */
    suspend fun convert(request: ConvertModelRequest, submittedBy: String): StartResult {
        val model = deps.registry.get(request.modelId)
            ?: throw TrainingException(
                code = "model_not_found",
                message = "no model ${request.modelId} is registered",
                status = 404,
            )
        if (model.kind != ModelKind.MERGED_HF) {
            throw TrainingException(
                code = "registry_kind_mismatch",
                message = "${model.id} is a ${model.kind.wire}; only an HF directory (merged_hf) " +
                    "can be converted",
                status = 409,
            )
        }
        ExportJob.validateArtifacts(request.artifacts, allowLora = false)
        val export = ExportJob.hfDirExport(model, request)
        val id = engine.newJobId()
        val now = engine.nowMillis()
        // This row is built here rather than through submitOwnerJob, so its name is not cut to
        // MAX_NAME.
        val row = TrainingJobRecord(
            id = id, kind = JobKind.EXPORT, state = JobState.QUEUED, phase = "waiting",
            name = "Convert ${model.displayName.ifBlank { model.id }}",
            host = deps.hostName, runDir = deps.layout.run(id).dir.path,
            parentModelId = model.id,
            submittedBy = submittedBy,
            createdAt = now, updatedAt = now,
        )
        engine.submit(row) { dirs -> ControllerFiles.writeAtomically(dirs.exportJson, export.toString()) }
        return StartResult.forJob(id, JobState.QUEUED, false)
    }

    /**
     * Resolve the compare request against the registry up front, then queue the EVAL job with
     * the resolved request as its input.
     */
    suspend fun compare(request: CompareRequest, submittedBy: String): StartResult {
        // Resolution runs before an id is drawn, so a request that fails to resolve leaves no row
        // behind.
        val resolved = CompareJob.resolveRequest(request, deps.registry)
        val id = engine.newJobId()
        submitOwnerJob(
            id, JobKind.EVAL, "Compare ${resolved.model} vs ${resolved.compareTo}",
            submittedBy, parentModelId = resolved.model,
        ) { dirs ->
            ControllerFiles.writeAtomically(
                dirs.compareRequest,
                trainingJson.encodeToString(CompareRequest.serializer(), resolved),
            )
        }
        return StartResult.forJob(id, JobState.QUEUED, false)
    }

    /** Seeds the `QUEUED` row of an owner job and submits it with its input writer. */
    private suspend fun submitOwnerJob(
        id: String,
        kind: JobKind,
        name: String,
        submittedBy: String,
        parentModelId: String? = null,
        writeInputs: (RunDirLayout) -> Unit,
    ) {
        val now = engine.nowMillis()
        // The name is cut to MAX_NAME (120) characters.
        val row = TrainingJobRecord(
            id = id, kind = kind, state = JobState.QUEUED, phase = "waiting",
            name = name.take(MAX_NAME),
            host = deps.hostName, runDir = deps.layout.run(id).dir.path,
            parentModelId = parentModelId,
            submittedBy = submittedBy,
            createdAt = now, updatedAt = now,
        )
        engine.submit(row) { writeInputs(it) }
    }

    private suspend fun require(jobId: String): TrainingJobRecord =
        deps.store.get(jobId) ?: throw TrainingException(
            code = "job_not_found", message = "no job $jobId on this host", status = 404,
        )

    private fun notRetryable(jobId: String, why: String) = TrainingException(
        code = "not_retryable", message = "job $jobId cannot be moved that way: $why", status = 409,
    )

    private fun notSettled(row: TrainingJobRecord) = TrainingException(
        code = "job_not_settled",
        message = "job ${row.id} is ${row.state.wire}; wait for it to settle or cancel it first",
        status = 409,
    )

    /**
     * The message counts only errors, while the attached list also keeps warnings. For example, 1
     * error gives "1 issue" and 3 give "3 issues".
     */
    private fun specInvalid(issues: List<com.seldaro.ai.training.spec.SpecIssue>) = TrainingException(
        code = "spec_invalid",
        message = "${issues.count { it.isError }} issue${if (issues.count { it.isError } == 1) "" else "s"}",
        status = 400,
        issues = issues,
    )

    companion object {
        /** The idempotency window: 24 h. */
        const val IDEMPOTENCY_WINDOW_MILLIS: Long = 24 * 60 * 60 * 1000L

        /** The cap on an owner job's `name`. */
        private const val MAX_NAME = 120
    }
}
