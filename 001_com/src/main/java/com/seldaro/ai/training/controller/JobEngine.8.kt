package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.process.ChildEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

class JobEngine(
    private val deps: EngineDeps,
    private val scope: CoroutineScope,
) {
    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()
    private val pendingAdmit = ConcurrentHashMap<String, AdmissionDecision.Admit>()
    private val admittedPeaks = ConcurrentHashMap<String, Long>()
    private val lastRss = ConcurrentHashMap<String, Long>()
    private val lastStepPeak = ConcurrentHashMap<String, Long>()

    private suspend fun startRunner(record: TrainingJobRecord) {
        // Removing the admission consumes it, so a second start for the same id finds none and
        // fails with spawn_failed.
        val admit = pendingAdmit.remove(record.id)
        val run = layout.run(record.id)
        val launch = admit?.launch
        // Each early exit calls finishActive before signalling StartFailed, and no child is
        // spawned.
        if (admit == null || launch == null) {
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed(
                    "spawn_failed",
                    "no admitted runtime launch for the job",
                ),
            )
            return
        }
        // The run directory's plan for this attempt, or a first-attempt default.
        val plan = withContext(Dispatchers.IO) { AttemptPlan.read(run, record.attempt) }
            ?: AttemptPlan(record.attempt, export = record.kind == JobKind.EXPORT)
        val spec = record.specJson?.let { EventReader.parse(it) }
        // A TRAIN job whose plan is an export writes export.json before the child starts.
        try {
            if (plan.export && record.kind == JobKind.TRAIN) {
                withContext(Dispatchers.IO) { run.writeExportJson(record, spec) }
            }
        } catch (e: TrainingException) {
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed("spawn_failed", e.message ?: "cannot write export.json"),
            )
            return
        }
        // ── SPAWN ───────────────────────────────────────────────────────────
        val subcommand = when {
            record.kind == JobKind.EXPORT -> "export"
            // A TRAIN job whose plan is an export runs the export subcommand, not run.
            plan.export -> "export"
            else -> "run"
        }
        // Only the run subcommand resumes, so an export never gets --resume even when the plan
        // names a checkpoint.
        val resumeRel = plan.resumeFrom.takeIf { subcommand == "run" }
        val resumeFile = resumeRel?.let { run.resolveInside(it) }
        // A checkpoint path that resolves outside the run directory fails the start rather than
        // being passed to the child.
        if (resumeRel != null && resumeFile == null) {
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed(
                    "spawn_failed",
                    "the checkpoint $resumeRel is not inside the job's run directory",
                ),
            )
            return
        }
        val args = buildList {
            add(launch.python)
            // -X utf8 puts Python in UTF-8 mode, and -u unbuffers stdout and stderr so the child's
            // output is not held back in buffers.
            addAll(listOf("-X", "utf8", "-u", "-m", "seldaro_trainer", subcommand))
            addAll(listOf("--job-dir", run.dir.path, "--attempt", record.attempt.toString()))
            if (resumeFile != null) {
                add("--resume")
                add(resumeFile.path)
            }
        }
        val runtimeSpec = spec?.get("runtime") as? JsonObject
        // An accelerator that reports needs_triton_ptxas_path gets ptxas pointed out in the child env.
        val accel = admit.report?.accelerators
        // A missing report, missing accelerators or a missing key all count as false.
        val rocm = accel?.any { it.checks["needs_triton_ptxas_path"] == true } == true
        // The Hugging Face token is fetched only when the spec names a Hugging Face source;
        // a failing lookup leaves it unset.
        val token = if (RuntimeJson.namesHfSource(spec)) {
            runCatching { deps.hfToken() }.getOrNull()
        } else {
            null
        }
        val env = try {
            ChildEnv.builder(deps.parentEnv, deps.os)
                .python(launch.pythonPath)
                .huggingFace(layout.hfHome.path, token)
                .torch(RuntimeJson.cudaVisibleDevices(runtimeSpec), if (rocm) "/usr/local/cuda/bin/ptxas" else null)
                .job(record.id)
                .putAll(launch.extraEnv)
                .build()
        } catch (e: IllegalArgumentException) {
            // A variable the child environment rejects fails the start.
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed("spawn_failed", e.message ?: "invalid environment"),
            )
            return
        }
        val policy = deps.pathPolicy()
        // A registry read that throws yields an empty record list rather than failing the start.
        val records = runCatching { deps.registry.records.value }.getOrDefault(emptyList())
        val hostContext = RuntimeJson.hostContext(
            layout,
            deps.modelsDir,
            policy,
            records,
            deps.hostName,
            deps.os,
        )
        // A missing lease or a failing probe leaves the GPU location null.
        val gpu = runCatching { deps.gpuLease?.probe()?.location }.getOrNull()
        val runtimeJson = RuntimeJson.forAttempt(
            hostContext,
            record.id,
            record.attempt,
            admit.backend,
            admit.profile,
            launch,
            deps.llamaToolchain?.paths(),
            gpu,
            timings.gpuWaitSeconds,
            admit.report,
            runtimeSpec,
            plan.overrides,
            timings.heartbeatSeconds,
        )
        // Stamp the admission onto the job record before the child starts.
        store.update(record.id) {
            it.copy(
                backend = admit.backend,
                profile = admit.profile,
            )
        }
        val supervisor = JobSupervisor(
            this,
            record.id,
            record.attempt,
            run,
            ProgressWatchdog(deps.clock::millis, timings.watchdog),
        )
        supervisors[record.id] = supervisor
        // Drops readings left from an earlier attempt so they are not counted against this one.
        lastRss.remove(record.id); lastStepPeak.remove(record.id)
        // A missing, zero or negative peak estimate records no admitted peak.
        admit.estimate?.peakBytes?.takeIf { it > 0 }?.let { admittedPeaks[record.id] = it }
        supervisor.start(args, env, runtimeJson, plan, scope)
    }

    companion object
}
