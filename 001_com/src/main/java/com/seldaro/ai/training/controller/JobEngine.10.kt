package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingJobStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The engine that owns job lifecycles.
 *
 * The [JobSupervisor]s report trainer events; the handlers here turn them into
 * [JobSignal]s.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class JobEngine(
    private val store: TrainingJobStore,
    private val runtime: TrainingRuntime,
    private val scope: CoroutineScope,
    private val uiPrefs: com.seldaro.ai.data.repository.UserPreferencesRepository,
) {
    /**
     * Late subscribers get the last 64 events replayed.
     */
    private val _events = MutableSharedFlow<JobEvent>(replay = 64, extraBufferCapacity = 128)

    /** Every job event. */
    val events: SharedFlow<JobEvent> = _events

    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()

    suspend fun onHello(jobId: String, attempt: Int, hello: TrainerEvent.Hello) {
        val record = store.get(jobId) ?: return
        // Only a hello for the current attempt while still STARTING counts; a late hello from an
        // earlier attempt is dropped.
        if (record.state != JobState.STARTING || record.attempt != attempt) return
        val supervisor = supervisors[jobId]?.takeIf { it.attempt == attempt }
        if (supervisor?.condemned == true) return
        // Refuse a trainer that speaks another protocol or runs a backend other than the resolved one
        val refusal = when {
            hello.protocol != 1 -> JobSignal.StartFailed(
                "protocol_mismatch",
                "the trainer speaks protocol ${hello.protocol}; this app speaks 1"
            )

            // An unset or "auto" backend accepts whatever the trainer reports, and a trainer that
            // reports no backend is never refused.
            record.backend != null
                    && record.backend != "auto"
                    && hello.backend != null
                    && hello.backend != record.backend -> JobSignal.StartFailed(
                "backend_mismatch",
                "the trainer reported backend ${hello.backend}; the job resolved ${record.backend}"
            )

            else -> null
        }
        if (refusal != null) {
            // With a live supervisor the refusal goes through it so it can end the start itself;
            // otherwise the job is signalled directly.
            if (supervisor != null) supervisor.failStart(refusal) else signal(jobId, refusal)
            return
        }
        supervisors[jobId]?.recordWorker(hello.pid)
        store.attempts(jobId).firstOrNull { it.attempt == attempt }?.let {
            store.upsertAttempt(it.copy(pid = hello.pid, resumeFidelity = hello.resumeFidelity))
        }
        // A null fidelity leaves the job's earlier value in place.
        if (hello.resumeFidelity != null) store.update(jobId) {
            it.copy(resumeFidelity = hello.resumeFidelity)
        }
        // The state is checked again because the suspending store calls above may have let the job
        // move on.
        signalIf(jobId, JobSignal.HelloOk()) { it == JobState.STARTING }
    }

    suspend fun onRunnerPhase(jobId: String, name: String) {
        val supervisor = supervisors[jobId]
        if (supervisor?.condemned == true) return
        signalIf(jobId, JobSignal.Phase(name)) {
            it == JobState.STARTING || it == JobState.RUNNING || it == JobState.STOPPING
        }
    }

    suspend fun onDone(jobId: String, attempt: Int, done: TrainerEvent.Done, lastError: TrainerEvent.Error?) {
        // A done event without a status is ignored.
        val status = done.status ?: return
        val record = store.get(jobId) ?: return
        if (record.attempt != attempt) return
        val supervisor = supervisors[jobId]?.takeIf { it.attempt == attempt }
        if (supervisor?.condemned == true) return
        // The done event's own message wins; the last trainer error is only a fallback.
        val message = done.raw.str("message") ?: lastError?.message
        signalIf(jobId, JobSignal.Done(status, done.code, message)) {
            it == JobState.STARTING || it == JobState.RUNNING || it == JobState.STOPPING
        }
    }

}
