package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.lease.HeldOwnerLease
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DesktopTrainingController(
    private val store: TrainingJobStore,
) : TrainingController {

    private val roleMutex = Mutex()
    @Volatile private var engine: JobEngine? = null
    @Volatile private var lease: HeldOwnerLease? = null
    @Volatile private var foreground: ForegroundSession? = null
    private var changesCollector: Job? = null

    private val _mode = MutableStateFlow(ControllerMode.OBSERVER)
    override val mode: StateFlow<ControllerMode> = _mode.asStateFlow()

    private suspend fun stopForegroundJobs(session: ForegroundSession, waitMillis: Long) {
        // Iterate a snapshot of the session's jobs.
        for (id in session.jobs.toList()) {
            // Jobs absent from the store are skipped.
            val state = store.get(id)?.state ?: continue
            if (state in CANCELLABLE) {
                try {
                    session.engine.cancel(jobId = id, mode = StopMode.CHECKPOINT, requestedBy = "cli")
                } catch (e: Throwable) {
                    // A failing cancel is only logged, so the remaining jobs are still stopped.
                    Logger.w("TrainingController", "stopping foreground job $id: ${e.message}")
                }
            }
        }
        // Wait, bounded by waitMillis, for the stopped jobs to settle.
        withTimeoutOrNull(waitMillis) { session.awaitStopped(this@DesktopTrainingController) }
    }

    /** Close the foreground owner idempotently: drain within the grace, then release. */
    private suspend fun endForeground(session: ForegroundSession) {
        roleMutex.withLock {
            // Identity check makes repeated or stale calls no-ops, so a newer foreground session
            // is never torn down.
            if (foreground !== session) return
            try {
                session.engine.drain(timings.stopGraceNowMillis)
            } catch (e: CancellationException) {
                // Rethrow cancellation rather than logging it, so the caller's cancellation still
                // propagates; the finally block still releases the lease.
                throw e
            } catch (e: Exception) {
                Logger.w("TrainingController", "closing the foreground owner: ${e.message}")
            } finally {
                // In finally, so the lease is freed and mode reset even when draining fails or is
                // cancelled.
                session.lease.release()
                foreground = null
                engine = null
                lease = null
                changesCollector?.cancel()
                _mode.value = ControllerMode.OBSERVER
                markDirty()
            }
        }
    }

    /** Client wait for a drain-stopping service: the checkpoint stop grace plus a fixed margin. */
    private fun userStopWaitMillis(): Long = timings.stopGraceCheckpointMillis + 15_000L

    companion object {
        /**
         * Jobs in any other state are left alone.
         */
        private val CANCELLABLE: Set<JobState> = setOf(JobState.SUBMITTED, JobState.PENDING, JobState.RUNNING)
    }
}
