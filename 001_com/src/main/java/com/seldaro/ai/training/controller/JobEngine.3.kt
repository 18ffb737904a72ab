package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.CanonicalEvents
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.Transition
import com.seldaro.ai.training.TransitionEffect
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Orchestrates the training lifecycle: queue, launch, supervise, stop,
 * finalize and prune.
 *
 * Events that only the controller knows about are appended through the
 * engine's own [CanonicalEventLog].
 */
class JobEngine private constructor(
    private val deps: EngineDeps,
    private val log: CanonicalEventLog,
) {
    private val scope: CoroutineScope = deps.scope

    private val queue = JobQueue(layout, store)

    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()
    private val stopRequesters = ConcurrentHashMap<String, String>()

    /**
     * Volatile so that an abandon set on another thread is seen by appendOwner.
     */
    @Volatile
    private var abandoned = false

    // --- event plumbing -----------------------------------------------------

    /**
     * Append an owner event. Once the engine has been abandoned nothing is
     * written and null is returned.
     */
    fun appendOwner(jobId: String, attempt: Int, type: String, payload: JsonObject): JsonObject? {
        if (abandoned) return null
        return log.appendOwner(jobId, attempt, type, payload)
    }

    suspend fun ownerWarning(jobId: String, attempt: Int, code: String, message: String) {
        // The warning is always logged, even when the event file will not receive it.
        Logger.w("JobEngine", "job $jobId: $code: $message")
        // A settled job takes no further warnings in its event file.
        val current = store.get(jobId)
        if (current != null && current.settled) return
        appendOwner(jobId, attempt, "warning", CanonicalEvents.warning(code, message))
    }

    // --- ids ----------------------------------------------------------------

    suspend fun newJobId(): String {
        // Allows up to 16 tries. An id is free only if it has no record and no run dir on disk.
        repeat(16) {
            val id = JobIds.generate(nowMillis(), deps.jobIdRandom)
            if (store.get(id) == null && !layout.run(id).dir.exists()) return id
        }
        throw TrainingException("internal_illegal_transition", "could not allocate a job id")
    }

    // --- stop ---------------------------------------------------------------

    /**
     * Turn the run dir's stop file into a cancel signal. The requester is
     * remembered up front and forgotten again when no transition happened.
     */
    private suspend fun honourStopRequest(record: TrainingJobRecord) {
        val run = layout.run(record.id)
        val request = ControllerFiles.readObject(run.stopFile)
        // A missing stop file or an unknown mode falls back to a checkpoint stop.
        val mode = StopMode.fromWire(request?.str("mode")) ?: StopMode.CHECKPOINT
        // A stop file without a requested_by field is attributed to "control_file".
        stopRequesters[record.id] = request?.str("requested_by") ?: "control_file"
        // The predicate reads the stop file again when the signal is applied, so the cancel only
        // goes ahead if the job is still queued or active and the file still gives the user
        // reason.
        val t = signalIf(record.id, JobSignal.Cancel(mode)) { state ->
            state.isActiveOrQueued() && userStopRequested(run)
        }
        if (t == null) stopRequesters.remove(record.id)
    }

    private fun userStopRequested(run: RunDirLayout): Boolean =
        ControllerFiles.readObject(run.stopFile)?.str("reason") == StopReason.USER.wire

    private fun JobState.isActiveOrQueued() = this == JobState.QUEUED ||
        this == JobState.STARTING || this == JobState.RUNNING ||
        this == JobState.STOPPING || this == JobState.FINALIZING

    // --- effects ------------------------------------------------------------

    private suspend fun perform(record: TrainingJobRecord, ok: Transition.Ok) =
        ok.effects.forEach { effect ->
            when (effect) {
                is TransitionEffect.EmitState -> CanonicalEvents.payloadFor(effect)?.let { (t, p) ->
                    appendOwner(record.id, ok.attempt, t, p)
                }
                is TransitionEffect.EmitQueued -> {
                    // Only the first 200 queued jobs are listed, and any negative position is
                    // reported as 0.
                    val position = queue.position(
                        store.list(JobFilter(state = JobState.QUEUED, limit = 200)),
                        record.id,
                    ).coerceAtLeast(0)
                    appendOwner(record.id, ok.attempt, "queued",
                        OwnerEvents.queued(position, effect.reason))
                }
                is TransitionEffect.EmitEnd,
                is TransitionEffect.EmitReopened,
                is TransitionEffect.EmitWarning -> {
                    CanonicalEvents.payloadFor(effect)?.let { (t, p) ->
                        appendOwner(record.id, ok.attempt, t, p)
                    }
                }
                TransitionEffect.Spawn -> launchAttempt(record)
                is TransitionEffect.RequestStop -> requestStop(record, effect)
                // Does nothing when no supervisor is registered. The kill runs in its own
                // coroutine, so the remaining effects do not wait for it.
                TransitionEffect.TreeKill -> supervisors[record.id]?.let { scope.launch { it.treeKill() } }
                TransitionEffect.Register -> launchFinalize(record.id)
                // Pruning runs in the background, after this effect list has been handled.
                TransitionEffect.PruneAfterSuccess -> scope.launch { prune(record) }
                is TransitionEffect.ScheduleAttempt -> schedule(record, effect)
                TransitionEffect.PurgeRunDir -> purge(record)
                // This effect needs no action from the engine.
                TransitionEffect.WriteJobInput -> Unit
            }
        }

    companion object
}
