package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.Transition
import com.seldaro.ai.training.TransitionEffect
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JobEngine(
    val store: TrainingJobStore,
    val layout: TrainingLayout,
    private val log: CanonicalEventLog,
) {
    public companion object

    /**
     * SupervisorJob keeps one failed finalizer or stop task from cancelling the other coroutines
     * in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()
    private val ownerRuns = ConcurrentHashMap<String, Job>()
    private val finalizers = ConcurrentHashMap<String, Job>()
    private val stopRequesters = ConcurrentHashMap<String, String>()

    // ------------------------------------------------------------------
    // Effect execution
    // ------------------------------------------------------------------

    private fun requestStop(record: TrainingJobRecord, effect: TransitionEffect.RequestStop) {
        // Consumes the requester stored by cancel(), so it applies to one stop only; stops with no
        // stored requester are attributed to "owner".
        val requestedBy = stopRequesters.remove(record.id) ?: "owner"

        // A live supervisor takes precedence, then an owner run; the stop file is written only
        // when neither exists.
        val supervisor = supervisors[record.id]
        if (supervisor != null) {
            supervisor.requestStop(effect.mode, effect.reason, requestedBy, scope)
            return
        }

        val ownerRun = ownerRuns[record.id]
        if (ownerRun != null) {
            ownerRun.cancel()
            return
        }

        // No live attempt: record the stop request in the run's stop file.
        // Write failures are ignored.
        runCatching {
            val run = layout.run(record.id)
            run.controlDir.mkdirs()
            ControllerFiles.writeAtomically(
                run.stopFile,
                buildJsonObject {
                    put("mode", effect.mode.wire)
                    put("reason", effect.reason.wire)
                    put("requested_by", requestedBy)
                    put("ts", log.timestamp())
                }.toString(),
            )
        }
    }

    /**
     * Sends a cancel signal on behalf of [requestedBy] and returns the job's
     * resulting state.
     */
    public suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String): JobState {
        // Stored before signalling so a stop effect raised by this signal can read it; cleared
        // again when the transition is not Ok.
        stopRequesters[jobId] = requestedBy
        val transition = signal(jobId, JobSignal.Cancel(mode))
        if (transition !is Transition.Ok) {
            stopRequesters.remove(jobId)
        }
        // Reports the stored state after the signal, and throws a 404 if the job no longer exists.
        return store.get(jobId)?.state
            ?: throw TrainingException("job_not_found", "no job $jobId", httpStatus = 404)
    }

    private suspend fun schedule(record: TrainingJobRecord, effect: TransitionEffect.ScheduleAttempt) {
        val run = layout.run(record.id)
        val plan = AttemptPlan(
            attempt = effect.attempt,
            resumeCheckpoint = if (effect.resumeFromCheckpoint) record.checkpointPath else null,
            export = effect.export,
            configOverrides = effect.overrides,
        )
        // Lay out the attempt directory before dispatch is allowed.
        withContext(Dispatchers.IO) {
            run.prepareAttempt(effect.attempt, effect.export)
            ControllerFiles.writeAtomically(
                run.resumeSpec(effect.attempt),
                json.encodeToString(plan),
            )
        }
        // Dispatch is allowed only after the attempt directory and resume spec are written.
        allowDispatch(record.id)
        wakeDispatcher()
    }

    // ------------------------------------------------------------------
    // Finalizers & lifecycle
    // ------------------------------------------------------------------

    private fun launchFinalize(jobId: String) {
        // Only a finalizer that is still active blocks a new one; a finished one is replaced.
        if (finalizers[jobId]?.isActive == true) return
        // Started lazily so the job is in the map before finalize() begins running.
        val job = scope.launch(start = CoroutineStart.LAZY) { finalize(jobId) }
        finalizers[jobId] = job
        job.start()
    }

    public suspend fun awaitFinalizers() {
        // Waits on a snapshot, so finalizers launched after this call are not awaited.
        finalizers.values.toList().joinAll()
    }

}
