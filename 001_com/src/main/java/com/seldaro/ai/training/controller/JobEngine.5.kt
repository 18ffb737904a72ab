package com.seldaro.ai.training.controller

import com.seldaro.ai.runtime.SuspendDetector
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.Transition
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class JobEngine(
    /** FIFO dispatch ordering. */
    private val queue: JobQueue,

    /** Admission gates applied at dequeue time. */
    private val admission: AdmissionPolicy,

    /** Suspend/wake detector sampled by [checkSuspend]. */
    private val suspendDetector: SuspendDetector,

    /** When non-null, `dispatchOnce` only considers the listed job ids. */
    private val dispatchOnly: Set<String>? = null
) {
    private val activeKinds = ConcurrentHashMap<String, JobKind>()

    private val pendingAdmit = ConcurrentHashMap<String, AdmissionDecision.Admit>()

    /** Per-job hold state. Cleared on admit/refuse. */
    private val holds = ConcurrentHashMap<String, HoldState>()

    private val suspendLock = java.lang.Object()

    /** Samples the suspend detector under the suspend lock. */
    fun checkSuspend() {
        synchronized(suspendLock) { suspendDetector.check() }
    }

    /**
     * Periodic loop hook: scan `QUEUED` jobs, run admission, dispatch admitted
     * jobs through the signal -> transition mapping.
     *
     * For each `QUEUED` job:
     *  1. Build an [AdmissionInput]; train and export jobs also read a capability report.
     *  2. Admission decides whether the job is admitted, held or refused.
     *  3. Admitted jobs are dequeued with [JobSignal.Dequeue]; refused jobs get
     *     [JobSignal.AdmissionFailed].
     */
    suspend fun dispatchOnce() {
        // At most 200 queued jobs are read per pass, and the dispatchOnly filter runs after that
        // limit, so listed ids outside those 200 wait for a later pass.
        val queued = store.list(JobFilter(state = JobState.QUEUED, limit = 200))
            .filter { dispatchOnly == null || it.id in dispatchOnly }
        if (queued.isEmpty()) return

        // Snapshot of running job kinds, keyed by job id, for the queue's candidate choice.
        val activeList = activeKinds.values.toList()
        val candidates = queue.candidates(queued, activeList)
        for (r in candidates) {
            // Re-read each candidate because its state may have changed since the list; a missing
            // or no-longer-QUEUED job is skipped.
            val job = store.get(r.id) ?: continue
            if (job.state != JobState.QUEUED) continue
            val input = admissionInput(job)
            val runtimeReport: CapabilityReport? = if (job.kind == JobKind.TRAIN || job.kind == JobKind.EXPORT) {
                // Cancellation is rethrown so stopping the dispatching coroutine ends the loop
                // instead of turning into a hold.
                try { capabilities() } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    hold(job, AdmissionDecision.Hold(code = "awaiting_runtime", message = "capability report unavailable: ${e.message}", auto = true))
                    // A hold here skips admission for this job; other jobs in the pass still run.
                    continue
                }
            } else null
            val decision = admission.atDequeue(input, runtimeReport)
            when (decision) {
                is AdmissionDecision.Admit -> {
                    holds.remove(job.id)
                    for (w in decision.warnings) {
                        ownerWarning(job.id, job.attempt, w.code, w.message)
                    }
                    // Bookkeeping is recorded before the signal so it is in place when the
                    // transition runs; a non-Ok transition rolls both entries back.
                    pendingAdmit[job.id] = decision
                    activeKinds[job.id] = job.kind
                    // Dequeue the job; undo the bookkeeping when the transition is refused.
                    val t = signal(job.id, JobSignal.Dequeue)
                    if (t !is Transition.Ok) {
                        pendingAdmit.remove(job.id)
                        activeKinds.remove(job.id)
                    }
                }
                is AdmissionDecision.Hold -> hold(job, decision)
                is AdmissionDecision.Refuse -> {
                    holds.remove(job.id)
                    // Hard refusal: fail the job via the `AdmissionFailed` signal.
                    signal(job.id, JobSignal.AdmissionFailed(decision.code, decision.message))
                }
            }
        }
    }
}
