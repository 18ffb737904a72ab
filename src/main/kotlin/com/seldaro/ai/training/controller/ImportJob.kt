/*
 * Imports a model through the registry and reports how that import goes as this job's progress.
 * `run` reads and decodes the stored request, maps it with `toRegistryRequest`, then collects the
 * registry's progress flow. Each event becomes a phase change, a progress update or a log line.
 * The `Done` and `Failed` events set the outcome that is returned once the flow completes. A
 * `Done` event may also submit a convert job for the newly registered model.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.registry.ImportRequest
import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.trainingJson

/**
 * The import job: runs the registry's copy-or-reference import, surfaces its progress
 * as this job's progress, and succeeds with the registered model's id.
 *
 * Chained convert: a successful import whose request carries `convert:[…]` on an
 * HF-directory model chains an export job over the just-registered model.
 */
class ImportJob(private val ctx: OwnerJobContext) {

    /**
     * The result comes from the last `Done` or `Failed` event the flow emits, because each one
     * overwrites `outcome`. A missing request file fails before the registry is called.
     */
    suspend fun run(): OwnerOutcome {
        val raw = ControllerFiles.readObject(ctx.run.importRequest)
            ?: return OwnerOutcome.Failed("import_failed",
                "the import request is missing from the run directory")
        val request = trainingJson.decodeFromString<ModelImportRequest>(raw.toString())
        val engineRequest = toRegistryRequest(request)

        // This outcome is returned as is if the flow completes without emitting a `Done` or
        // `Failed` event.
        var outcome: OwnerOutcome = OwnerOutcome.Failed("import_failed",
            "the registry import ended without a result")
        // Starting at "hashing" means the first `Hashing` event does not call `ctx.phase`. Phase
        // calls happen only when the kind of event changes. For example, Hashing, Copying, Hashing
        // produces the phase calls "copying" and then "hashing".
        var phase = "hashing"

        ctx.engine.deps.registry.import(engineRequest).collect { progress ->
            when (progress) {
                is ImportProgress.Inspecting -> Unit
                is ImportProgress.Hashing -> {
                    if (phase != "hashing") { ctx.phase("hashing"); phase = "hashing" }
                    ctx.progress(
                        "hash ${progress.file.orEmpty()}".trim(),
                        progress.bytesDone, progress.bytesTotal, "bytes",
                    )
                }
                is ImportProgress.Copying -> {
                    if (phase != "copying") { ctx.phase("copying"); phase = "copying" }
                    ctx.progress(
                        "copy ${progress.file.orEmpty()}".trim(),
                        progress.bytesDone, progress.bytesTotal, "bytes",
                    )
                }
                is ImportProgress.Registered -> {
                    // This only logs, because hashing can still be running after the model is
                    // registered. The outcome is set later by `Done`.
                    ctx.log("registered ${progress.record.id} (hashing continues)")
                }
                ImportProgress.Promoting -> {
                    if (phase != "promoting") { ctx.phase("promoting"); phase = "promoting" }
                }
                is ImportProgress.Done -> {
                    val record = progress.record
                    if (progress.alreadyRegistered) ctx.log("already registered as ${record.id}")
                    // An empty `convert` list is handled the same way as a missing one, so no
                    // chaining happens.
                    val convert = request.convert?.takeIf { it.isNotEmpty() }
                    if (convert != null) {
                        // Only `MERGED_HF` records get a chained export. Any other kind only
                        // produces a warning.
                        if (record.kind == ModelKind.MERGED_HF) {
                            // The chained job is submitted with this job's id in `submittedBy`.
                            // This import's success does not wait on the chained job or depend on
                            // how it ends.
                            val chained = JobFactory(ctx.engine).convert(
                                ConvertModelRequest(
                                    modelId = record.id,
                                    artifacts = ExportJob.normalise(convert),
                                ),
                                submittedBy = "import:${ctx.jobId}",
                            )
                            ctx.log(
                                "chained export job ${chained.jobId} converts ${record.id}",
                                mapOf(CHAINED_JOB_KEY to chained.jobId),
                            )
                        } else {
                            // Conversion only runs on HF directories. Warned, not
                            // fatal — the import stands.
                            ctx.warning("not_chat_loadable",
                                "convert applies to HF directories only; ${record.id} is " +
                                "a ${record.kind.wire} and was not converted")
                        }
                    }
                    // This is set whether or not the model was already registered and whether or
                    // not a conversion was chained.
                    outcome = OwnerOutcome.Succeeded(listOf(record.id))
                }
                is ImportProgress.Failed -> {
                    // The registry's details are appended to the message. For example, details
                    // {a=1, b=2} with message "bad" produce "bad (a: 1, b: 2)", while empty
                    // details leave the message unchanged.
                    val details = if (progress.details.isEmpty()) ""
                    else progress.details.entries.joinToString(prefix = " (", postfix = ")") {
                        "${it.key}: ${it.value}"
                    }
                    outcome = OwnerOutcome.Failed(
                        code = progress.code,
                        message = progress.message + details,
                        hint = progress.hint,
                    )
                }
            }
        }
        return outcome
    }

    /**
     * `toRegistryRequest` is public, and it normalises `convert` with the same
     * `ExportJob.normalise` used for the chained job.
     */
    companion object {
        /** Details key on the chained-export log line: the chained export job id. */
        const val CHAINED_JOB_KEY = "chained_job"

        /** Maps a wire import request onto the registry's import request. */
        fun toRegistryRequest(request: ModelImportRequest): ImportRequest = ImportRequest(
            path = request.path,
            mode = when (request.mode) {
                // The wire enum and the registry enum are mapped case by case, so adding a new
                // mode requires a new branch here.
                ImportMode.COPY -> com.seldaro.ai.engine.registry.ImportMode.COPY
                ImportMode.REFERENCE -> com.seldaro.ai.engine.registry.ImportMode.REFERENCE
            },
            name = request.name,
            task = request.task?.let { value -> ModelTask.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } },
            acceptLicense = request.acceptLicense,
            convertTo = request.convert?.let { ExportJob.normalise(it) },
        )
    }
}
