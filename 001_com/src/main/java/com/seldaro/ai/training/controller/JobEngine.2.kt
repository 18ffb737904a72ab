package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.CanonicalEvents
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.Transition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JobEngine {
    private val longLived: Boolean
    private val scope: CoroutineScope
    private val log: CanonicalEventLog

    @Volatile
    private var draining = false
    @Volatile
    private var abandoned = false
    @Volatile
    private var recovering = false

    private suspend fun applyLocked(jobId: String, signal: JobSignal): Transition {
        // An abandoned engine applies no more transitions.
        if (abandoned) {
            return Transition.Illegal("the owner is gone")
        }
        var result: Transition? = null
        val now = nowMillis()
        val updated = store.update(jobId) { current ->
            val transition = TrainingStateMachine.apply(current, signal, now)
            result = transition
            // Only an Ok transition changes the record; an illegal one writes back the current
            // record unchanged.
            if (transition is Transition.Ok) apply(current, transition, signal) else current
        } ?: throw TrainingException("job_not_found", "no job $jobId on this host", httpStatus = 404)
        // If the update block never ran, result is still null; this is treated as an illegal
        // transition instead of failing the cast.
        when (val t = result ?: Transition.Illegal("no transition computed")) {
            is Transition.Illegal -> {
                Logger.w("JobEngine", "job $jobId: ${t.reason}")
                // Settled jobs take no more events, so the warning is only logged for them.
                if (!updated.settled) {
                    appendOwner(
                        jobId, updated.attempt, "warning",
                        CanonicalEvents.warning("internal_illegal_transition", t.reason),
                    )
                }
                return t
            }
            is Transition.Ok -> perform(updated, t)
        }
        // Mirror the event log's last sequence number into the stored record.
        val durable = log.lastSeq(jobId)
        if (durable != updated.lastSeq) {
            // The check runs again inside the update, so lastSeq only moves forward and is never
            // lowered by a concurrent writer.
            store.update(jobId) { current -> if (durable > current.lastSeq) current.copy(lastSeq = durable) else current }
        }
        notifyChanged(jobId)
        // The dispatcher is woken when a job becomes queued or is no longer active or queued.
        if (result.let { it is Transition.Ok && it.to == JobState.QUEUED } || !updated.state.isActiveOrQueued()) {
            wakeDispatcher()
        }
        // An unparked interruption is settled in the background so it gets its
        // auto-resume decision; parked jobs are left alone.
        val schedulesRetry = result.let { it is Transition.Ok && it.parkedReason == null }
        // Background settling runs only on a long-lived engine that is not draining, recovering or
        // abandoned.
        if (longLived && !draining && !recovering && !abandoned &&
            result.let { it is Transition.Ok && it.to == JobState.INTERRUPTED } && schedulesRetry
        ) {
            scope.launch { settleInterrupted(jobId, true, true) }
        }
        // Only an Ok transition reaches this point, because the Illegal branch returns early, so
        // result is non-null here.
        return result!!
    }

    /**
     * Settle an unparked `Interrupted` job: honour a pending stop request, or decide whether
     * it auto-resumes, optionally announcing the interruption and applying the decision.
     */
    suspend fun settleInterrupted(jobId: String, announce: Boolean, act: Boolean): JobSignal? {
        val record = store.get(jobId) ?: return null
        // A job that has left Interrupted or is parked yields null, so repeated calls are no-ops.
        if (record.state != JobState.INTERRUPTED || record.parkedReason != null) return null

        val run = layout.run(jobId)
        if (act && userStopRequested(run)) {
            honourStopRequest(record)
            return JobSignal.Cancel()
        }

        val retrying = AutoResumeDecider(this).decide(record)
        if (announce) {
            appendOwner(jobId, record.attempt, "interrupted", buildJsonObject {
                // With no failure code, the reason defaults to supervisor_lost.
                put("reason", record.failureCode ?: "supervisor_lost")
                record.checkpointPath?.let { put("checkpoint", it) }
                put("will_auto_resume", retrying is JobSignal.AutoResume)
            })
        }
        // When not acting, or on a short-lived engine, the decision is returned without being
        // applied.
        if (act && longLived) {
            // signalIf re-checks the state before applying the decision, so only a record
            // that is still Interrupted moves.
            return when (signalIf(jobId, retrying) { state -> state == JobState.INTERRUPTED }) {
                is Transition.Ok -> retrying
                else -> null
            }
        }
        return retrying
    }

    /** Honour pending stop requests for queued and interrupted jobs. */
    private suspend fun honourStopRequests() {
        // Each pass looks at no more than 200 queued and 200 interrupted jobs.
        val candidates = store.list(JobFilter(JobState.QUEUED, limit = 200)) +
            store.list(JobFilter(JobState.INTERRUPTED, limit = 200))
        for (record in candidates) {
            if (userStopRequested(layout.run(record.id))) {
                honourStopRequest(record)
            }
        }
    }
}
