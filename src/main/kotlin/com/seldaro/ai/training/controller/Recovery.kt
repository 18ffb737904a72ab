package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.longOrNull

/**
 * Startup reconciliation between the durable store and the processes it
 * recorded. Pid liveness is only believed when the recorded start instant
 * matches.
 *
 * A pass runs in this order:
 *   1. wait for orphaned processes and reap their records;
 *   2. ingest each unsettled train/export attempt's unread runner events;
 *   3. signal every mid-flight job that its owner was lost;
 *   4. settle the interrupted jobs, auto-resuming only when asked to.
 */
class Recovery(private val engine: JobEngine) {

    /**
     * The recovering flag is cleared even when the pass throws.
     */
    suspend fun run(autoResume: Boolean): RecoveryReport {
        engine.recovering = true
        return try {
            pass(autoResume)
        } finally {
            engine.recovering = false
        }
    }

    private suspend fun pass(autoResume: Boolean): RecoveryReport {
        val reaped = reapOrphans()
        val ingested = mutableMapOf<String, Int>()
        val interrupted = mutableListOf<String>()
        val refinalized = mutableListOf<String>()

        for (record in candidates()) {
            // Ingest the runner's unread events before the job is signalled.
            if (record.kind == JobKind.TRAIN || record.kind == JobKind.EXPORT) {
                val count = ingestUnread(record)
                if (count > 0) ingested[record.id] = count
            }
            // Re-read after ingestion, because ingested events can change the state; a record that
            // disappears is skipped.
            val current = engine.store.get(record.id) ?: continue
            when (current.state) {
                // The owning process is gone.
                JobState.STARTING, JobState.RUNNING, JobState.STOPPING ->
                    engine.signal(current.id, JobSignal.OwnerLost)
                JobState.FINALIZING -> {
                    engine.signal(current.id, JobSignal.OwnerLost)
                    refinalized += current.id
                }
                else -> Unit
            }
            val after = engine.store.get(record.id) ?: continue
            // Only jobs this pass moved into INTERRUPTED are listed; jobs already interrupted
            // before recovery are not.
            if (record.state != JobState.INTERRUPTED && after.state == JobState.INTERRUPTED) {
                interrupted += after.id
            }
            // Closes the attempt under its original number whenever signalling changed the state
            // or started a new attempt.
            if (after.state != record.state || after.attempt != record.attempt) {
                engine.recordAttemptEnd(after.id, record.attempt)
            }
        }
        // Finalizers triggered by the signals above finish before the interrupted list is read.
        engine.awaitFinalizers()

        // Interrupted jobs not parked by policy, oldest first.
        val resumed = mutableListOf<String>()
        val parkedIds = mutableMapOf<String, String>()
        // Only 200 interrupted jobs are settled per pass; parked ones are left alone.
        val pending = engine.store.list(
            com.seldaro.ai.training.JobFilter(state = JobState.INTERRUPTED, limit = 200),
        ).filter { it.parkedReason == null }.sortedBy { it.createdAt }
        for (job in pending) {
            // runnerTookItDown is true only for jobs this pass interrupted.
            val outcome = engine.settleInterrupted(
                job.id,
                announce = job.id in interrupted,
                act = autoResume,
            )
            when (outcome) {
                is JobSignal.AutoResume -> resumed += job.id
                is JobSignal.AutoResumeDeclined -> parkedIds[job.id] = outcome.reason.wire
                else -> Unit
            }
        }
        val report = RecoveryReport(
            reaped = reaped,
            ingested = ingested,
            interrupted = interrupted,
            refinalized = refinalized,
            autoResumed = resumed,
            parked = parkedIds,
        )
        Logger.i(TAG, "recovery: $report")
        return report
    }

    /**
     * Reads at most 200 records per state (1000 in all), drops settled ones and processes the rest
     * oldest first.
     */
    private suspend fun candidates(): List<TrainingJobRecord> =
        listOf(
            JobState.STARTING,
            JobState.RUNNING,
            JobState.STOPPING,
            JobState.FINALIZING,
            JobState.INTERRUPTED,
        ).flatMap { engine.store.list(com.seldaro.ai.training.JobFilter(state = it, limit = 200)) }
            .filter { !it.settled }
            .sortedBy { it.createdAt }

    /** Waits, up to the recovery reap timeout, for processes recorded by jobs
     *  this engine does not run to exit, then reaps the pid records; returns
     *  the orphaned job ids. */
    private suspend fun reapOrphans(): List<String> = withContext(Dispatchers.IO) {
        val owned = engine.runningJobIds()
        val orphans = engine.pids.all().filter { it.job !in owned }
        if (orphans.isEmpty()) return@withContext emptyList()
        // Milliseconds to nanoseconds, e.g. 5000 ms becomes 5_000_000_000 ns against the monotonic
        // clock.
        val waitNanos = engine.timings.recoveryReapWaitMillis * 1_000_000
        val end = System.nanoTime() + waitNanos
        // Polls every REAP_POLL_MILLIS until no orphan is live or the deadline passes; the records
        // are reaped either way.
        while (orphans.any { liveProcess(it) } && System.nanoTime() < end) {
            delay(REAP_POLL_MILLIS)
        }
        engine.pids.reap(owned)
        // A job can own several pid records, so its id is reported once.
        orphans.map { it.job }.distinct()
    }

    /** A recorded process counts as live when its root or its recorded worker
     *  still exists with the recorded start instant. */
    private fun liveProcess(record: com.seldaro.ai.training.process.PidRecord): Boolean =
        listOfNotNull(
            record.rootPid to record.rootStart,
            record.workerPid?.let { it to record.workerStart },
        ).any { (pid, start) ->
            val handle = ProcessHandle.of(pid).orElse(null)
            // A live pid whose start instant differs is a reused pid belonging to another process,
            // so it does not count.
            handle != null && handle.isAlive &&
                com.seldaro.ai.training.process.ProcessTree
                    .startInstantsMatch(start, handle.info().startInstant().orElse(null))
        }

    // --- ingestion of an attempt the engine is not driving ------------------

    private suspend fun ingestUnread(record: TrainingJobRecord): Int {
        val layout = engine.layout.run(record.id)
        val attempt = record.attempt
        // An attempt with no runner events file contributes 0 events.
        if (!layout.runnerEvents(attempt).isFile) return 0
        val current = engine.store.attempts(record.id).firstOrNull { it.attempt == attempt }
        return EventIngestor(
            engine = engine,
            jobId = record.id,
            attempt = attempt,
            run = layout,
            startOffset = current?.ingestOffset ?: 0,
            lastRseq = lastIngestedRseq(record.id, attempt),
        ).ingestAvailable()
    }

    /** Highest rseq among the already ingested runner events of this attempt,
     *  or 0 when there are none. */
    private fun lastIngestedRseq(job: String, attempt: Int): Long =
        engine.reader.all(job)
            .filter { str(it, "src") == "runner" && long_(it, "attempt") == attempt.toLong() }
            .maxOfOrNull { (it["rseq"] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull ?: 0L } ?: 0

    private companion object {
        const val TAG = "Recovery"
        const val REAP_POLL_MILLIS = 100L
    }
}
