package com.seldaro.ai.training.controller

import com.seldaro.ai.training.DoneStatus
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.TrainingJobStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

class JobEngine(
    val store: TrainingJobStore,
    private val pinStore: PinStore,
    private val runners: Map<RunnerKind, JobRunner>,
    private val policy: ControllerPolicy,
    private val completed: CompletedJobCache? = null,
    private val stopTracker: StopTracker? = null,
    private val caps: BackendCapabilities = BackendCapabilities(),
    private val mobility: JobMobility = JobMobility(),
    private val ownerId: String = "local",
    private val longLived: Boolean = false,
    private val scope: CoroutineScope,
    internal val log: CanonicalEventLog,
) {
    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()
    /** Owner-scoped runs, keyed by job id; cancelled on drain. */
    private val ownerRuns = ConcurrentHashMap<String, Job>()
    /** Per-job transition mutex: signals serialise per job. */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /** Finalisation jobs the engine must outlive — tracked so [drain] awaits them. */
    private val finalizers = ConcurrentHashMap<String, Job>()
    private var dispatcher: Job? = null
    private var suspendTicker: Job? = null
    @Volatile
    private var draining = false
    @Volatile
    private var abandoned = false

    /** Forwards a detected host suspension (in milliseconds) to [onHostSuspended]. */
    private val suspendDetector: (Long) -> Unit =
        { ms -> onHostSuspended(ms) }

    /** Graceful drain: stop accepting, close runner stdin and cancel owner runs,
     *  wait up to [drainMillis] for supervisors to finish, then tree-kill the
     *  remaining runners and finalize each still-tracked job before closing. */
    suspend fun drain(drainMillis: Long) {
        draining = true
        dispatcher?.cancel()
        suspendTicker?.cancel()
        // Snapshot before waiting: supervisors leave the map as they finish, and the ids gathered
        // below must still cover them.
        val runningSupervisors = supervisors.values.toList()
        runningSupervisors.forEach { it.closeStdin() }
        val runningOwners = ownerRuns.toMap()
        runningOwners.values.forEach { it.cancel() }
        // A timeout returns null rather than throwing, so drain always goes on to the tree-kill
        // step.
        withTimeoutOrNull(drainMillis) {
            while (supervisors.isNotEmpty()) delay(50)
        }
        // Waits for the cancelled owner runs to finish unwinding before their records are read.
        runningOwners.values.joinAll()
        // Beyond the window: tree-kill every runner that is still supervised.
        supervisors.values.toList().forEach { it.treeKill() }
        // After the tree-kill, a fixed 15-second bound on waiting for supervisors to exit.
        withTimeoutOrNull(15_000) {
            while (supervisors.isNotEmpty()) delay(50)
        }

        // Built from the pre-wait snapshots, not the live maps, which may be empty by now.
        val ids = runningSupervisors.map { it.jobId } + runningOwners.keys
        for (id in ids) {
            // Jobs with no stored record are skipped, and get no attempt-end entry.
            val rec = store.get(id) ?: continue
            when (rec.state) {
                // A user stop completes as cancelled; any other in-flight work is marked owner-lost.
                JobState.STOPPING -> signal(
                    id,
                    if (rec.stopReason == StopReason.USER) JobSignal.Done(DoneStatus.CANCELLED, "stop_requested") else JobSignal.OwnerLost,
                )
                JobState.STARTING, JobState.RUNNING -> signal(id, JobSignal.OwnerLost)
                else -> {}
            }
            recordAttemptEnd(id, rec.attempt)
        }
        // Await tracked finalisation jobs before closing.
        finalizers.values.toList().joinAll()
        // close() cancels the scope, so it runs only after the finalisation jobs have been joined.
        close()
    }

    /** Cancels the background jobs, closes the event log and cancels the scope;
     *  job records keep their last-known state. */
    fun close() {
        dispatcher?.cancel()
        suspendTicker?.cancel()
        log.close()
        scope.cancel()
    }

    /** Owner-death simulation: detaches every supervisor without teardown,
     *  then closes the engine. */
    fun abandon() {
        abandoned = true
        supervisors.values.forEach { it.abandon() }
        close()
    }

    companion object
}
