package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.TrainingJobRecord
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

public class JobEngine(
    public val layout: TrainingLayout,
    private val scope: CoroutineScope,
    public val deps: EngineDeps,
) {
    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()
    private val ownerRuns = ConcurrentHashMap<String, Job>()

    public companion object

    /** Artifacts a job must ship: from the export record for export jobs, else the spec, else a default set. */
    public fun requestedArtifacts(record: TrainingJobRecord): List<String> {
        val run = layout.run(record.id)
        ControllerFiles.readObject(run.exportJson)?.let { exp ->
            val artifacts = (exp["artifacts"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
            // The export record's list only counts for export jobs; other kinds fall through to
            // the spec.
            if (record.kind == JobKind.EXPORT && artifacts != null) return artifacts
        }
        val req = record.specJson?.let { EventReader.parse(it) }
        val output = (req?.get("output") as? JsonObject)
        val artifacts = (output?.get("artifacts") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
        // An empty artifacts array yields an empty list; the default applies only when no list is
        // found.
        return artifacts ?: listOf("adapter", "gguf_q4_k_m")
    }

    /** Deletes everything in the run directory except the events file and paths of registered run-local output models. */
    private suspend fun purge(record: TrainingJobRecord): Unit = withContext(Dispatchers.IO) {
        val run = layout.run(record.id)
        // Canonical paths make symlinked or relative model paths compare equal to the listed
        // children.
        val keep = mutableSetOf(run.events.canonicalPath)
        // Models that fail to resolve in the registry are skipped, so their files are not
        // protected.
        record.outputModelIds
            .mapNotNull { runCatching { deps.registry.get(it) }.getOrNull() }
            .filter { it.location == ModelLocation.RUN }
            .forEach { keep += File(it.path).canonicalPath }
        run.dir.listFiles()?.forEach { child ->
            val cp = child.canonicalPath
            // A child survives if it is a kept path, lies inside one, or contains one; only
            // children matching none of these are deleted whole.
            if (keep.any { it == cp || it.startsWith(cp + File.separator) || cp.startsWith(it + File.separator) }) {
                // Only entries directly inside such a directory are pruned, so for a kept
                // run/a/b/file, stray files under run/a/b survive.
                if (child.isDirectory && keep.none { it == cp }) {
                    // delete entries of this directory that neither are nor contain a kept path
                    child.listFiles()?.forEach { grand ->
                        val gp = grand.canonicalPath
                        if (keep.none { it == gp || it.startsWith(gp + File.separator) }) {
                            ControllerFiles.deleteTree(grand)
                        }
                    }
                }
            } else ControllerFiles.deleteTree(child)
        }
    }

    /** Forwards a host suspension to every supervisor and records a host_suspended event for its job. */
    public fun onHostSuspended(millis: Long) {
        supervisors.forEach { (jobId, sup) ->
            sup.onHostSuspended(millis)
            // Seconds are fractional, e.g. 1500 ms is recorded as 1.5.
            appendOwner(jobId, sup.attempt, "host_suspended",
                buildJsonObject { put("seconds", millis / 1000.0) })
        }
    }

    public fun runningJobIds(): Set<String> = supervisors.keys + ownerRuns.keys

    public fun supervisorOf(jobId: String): JobSupervisor? = supervisors[jobId]

}
