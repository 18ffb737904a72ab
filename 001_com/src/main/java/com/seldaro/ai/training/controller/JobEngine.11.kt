package com.seldaro.ai.training.controller

import com.seldaro.ai.training.DoneStatus
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobPhases
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.Transition
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JobEngine {

    // --------------------------------------------------------------- job tasks

    private val ownerRuns = ConcurrentHashMap<String, Job>()

    @Volatile private var draining = false

    @Volatile private var abandoned = false

    /** Runs one owner job to its terminal state; `hello_ok` is sent here before the job starts. */
    private suspend fun runOwnerJob(r: TrainingJobRecord) {
        val run = layout.run(r.id)
        store.upsertAttempt(TrainingAttemptRecord(jobId = r.id, attempt = r.attempt, startedAt = nowMillis()))
        val ctx = OwnerJobContext(this, r.id, r.attempt, run)
        try {
            val hello = signal(r.id, JobSignal.HelloOk(JobPhases.first(r.kind)))
            // If the hello transition is rejected, stop without running the job.
            if (hello !is Transition.Ok) return
            ctx.phaseEvent(JobPhases.first(r.kind))

            val outcome: OwnerOutcome =
                try {
                    when (r.kind) {
                        JobKind.IMPORT -> ImportJob(ctx).run()
                        JobKind.PROVISION -> ProvisionJob(ctx).run()
                        JobKind.EVAL -> CompareJob(ctx).run()
                        JobKind.TRAIN, JobKind.EXPORT ->
                            OwnerOutcome.Failed("spawn_failed", "not an owner-run kind")
                    }
                } catch (e: TrainingException) {
                    // The message falls back to the code, so the payload never gets a null
                    // message.
                    OwnerOutcome.Failed(e.code, e.message ?: e.code, e.hint)
                }

            when (outcome) {
                is OwnerOutcome.Succeeded -> {
                    store.update(r.id) {
                        // A null outcome field keeps the value already stored.
                        it.copy(importedPeftPath = outcome.importedPeftPath ?: it.importedPeftPath,
                            compareVerdict = outcome.compareVerdict ?: it.compareVerdict)
                    }
                    signalIf(r.id, JobSignal.Done(DoneStatus.SUCCEEDED)) { true }
                }
                is OwnerOutcome.Failed -> {
                    val payload = buildJsonObject {
                        put("code", outcome.code)
                        put("message", outcome.message)
                        // An unknown code counts as not retryable. Owner jobs are never resumable.
                        put("retryable", FailureCodes.retryable(outcome.code, false))
                        put("resumable", false)
                        put("hint", outcome.hint ?: FailureCodes.remedy(outcome.code))
                    }
                    appendOwner(r.id, r.attempt, "error", payload)
                    signalIf(r.id, JobSignal.Done(DoneStatus.FAILED, outcome.code, outcome.message)) { true }
                }
            }
        } catch (e: CancellationException) {
            // A drain or abandon also cancels the job but must not mark it CANCELLED. The guard
            // only writes Done when the state is STOPPING.
            if (!abandoned && !draining) {
                // The coroutine is already cancelled, so the signal needs NonCancellable to be
                // able to suspend.
                withContext(NonCancellable) {
                    signalIf(r.id, JobSignal.Done(DoneStatus.CANCELLED, "stop_requested")) {
                        it == JobState.STOPPING
                    }
                }
            }
            // Rethrow so the coroutine still ends as cancelled; the finally block runs either way.
            throw e
        } finally {
            // Cleanup runs on every exit, including a rejected hello and exceptions other than
            // TrainingException.
            withContext(NonCancellable) {
                if (!getAbandoned()) recordAttemptEnd(r.id, r.attempt)
                ownerRuns.remove(r.id)
                finishActive(r.id)
            }
        }
    }

}
