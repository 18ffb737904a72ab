package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.TrainingJobRecord
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class JobEngine internal constructor(
    private val deps: EngineDeps,
) {
    companion object;

    /**
     * SupervisorJob keeps one failed attempt from cancelling the scope and every other running
     * attempt.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val ownerRuns = ConcurrentHashMap<String, Job>()
    private val activeKinds = ConcurrentHashMap<String, JobKind>()

    /** Resolves the admission-relevant descriptors for a job from its spec. */
    private suspend fun admissionInput(record: TrainingJobRecord): com.seldaro.ai.training.controller.AdmissionInput {
        val spec = record.specJson?.let(EventReader::parse)
        val runtime = spec?.get("runtime") as? JsonObject
        val method = spec?.get("method") as? JsonObject
        val base = spec?.get("base_model") as? JsonObject
        var baseParams: Long? = null
        var archHints = ArchHints()
        // A missing or unrecognised source, or an unknown registry id or repo, leaves the
        // parameter count null and the hints at their defaults.
        when (base?.str("source")) {
            "registry" -> baseParams = base.str("id")?.let { deps.registry.get(it)?.paramCount }
            "hf" -> base.str("repo")?.let { repo ->
                TrainableBaseCatalog.byRepo(repo)?.let { baseParams = it.paramCount; archHints = it.archHints }
            }
        }
        // requireAccelerator stays true unless the value is literally "false", so a missing
        // runtime block or field still demands an accelerator.
        return AdmissionInput(
            jobId = record.id,
            kind = record.kind,
            spec = spec,
            requestedBackend = runtime?.str("backend") ?: "auto",
            requireAccelerator = (runtime?.get("require_accelerator") as? JsonPrimitive)?.content != "false",
            objective = method?.str("objective") ?: "sft",
            adapter = method?.str("adapter") ?: "lora",
            baseParameterCount = baseParams,
            baseArchHints = archHints,
            profile = record.runtimeProfile,
        )
    }

    private fun launchAttempt(record: TrainingJobRecord) {
        // Recorded for every kind before launch; a repeated id overwrites the earlier kind.
        activeKinds[record.id] = record.kind
        when (record.kind) {
            JobKind.TRAIN, JobKind.EXPORT -> {
                // Runner-based kinds are not tracked in ownerRuns.
                scope.launch { startRunner(record) }
            }
            JobKind.IMPORT, JobKind.PROVISION, JobKind.EVAL -> {
                // Registered in ownerRuns before the lazily created job is started.
                val handle = scope.launch(start = CoroutineStart.LAZY) { runOwnerJob(record) }
                // Starting lazily means the body cannot run, or even finish, before its handle is
                // stored, so any ownerRuns lookup made during the run finds it.
                ownerRuns[record.id] = handle
                handle.start()
            }
        }
    }

}
