package com.seldaro.ai.training.controller

import com.seldaro.ai.runtime.SleepInhibition
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.TrainingAttemptRecord
import java.util.concurrent.ConcurrentHashMap

class JobEngine(
    /** Cross-module wiring — see [EngineDeps]. */
    private val deps: EngineDeps,
) {
    /** live supervisors keyed by job id (a SUSPENDED job has none). */
    private val supervisors = ConcurrentHashMap<String, JobSupervisor>()

    /** Live resident reservations keyed by job id — which [JobKind] each running job
     *  holds. */
    private val activeKinds = ConcurrentHashMap<String, JobKind>()

    /** Per-job admitted resident peak (bytes). Memory samples are only recorded for
     *  jobs that have an entry here. */
    private val admittedPeaks = ConcurrentHashMap<String, Long>()

    /** Most recent resident-RSS sample per job, fed by [onHeartbeat] — feeds the
     *  measured-leeway arithmetic ([trainingHeadroomBytes]). */
    private val lastRss = ConcurrentHashMap<String, Long>()

    /** Most recent within-step peak-memory sample, fed by [onStepPeak]. */
    private val lastStepPeak = ConcurrentHashMap<String, Long>()

    /** Records a non-negative RSS sample for an admitted job. */
    fun onHeartbeat(jobId: String, rssBytes: Long?) {
        // Admitted-only, so a sample arriving after the job's entries were cleared cannot leave a
        // stale sample behind.
        if (rssBytes != null && rssBytes >= 0L && admittedPeaks.containsKey(jobId)) {
            // Headroom takes the larger sample. With a 8 GB peak, 3 GB RSS and 5 GB step peak, the
            // job leaves 3 GB; a step peak above 8 GB leaves 0.
            lastRss[jobId] = rssBytes
        }
    }

    /** Records a non-negative within-step peak sample for an admitted job. */
    fun onStepPeak(jobId: String, peakMemBytes: Long?) {
        if (peakMemBytes != null && peakMemBytes >= 0L && admittedPeaks.containsKey(jobId)) {
            lastStepPeak[jobId] = peakMemBytes
        }
    }

    /** Sum over admitted jobs of their admitted peak minus the larger of the latest
     *  RSS and step-peak samples, each clamped at zero. */
    fun trainingHeadroomBytes(): Long =
        admittedPeaks.entries.sumOf { (jobId, peak) ->
            val inUse = maxOf(lastRss[jobId] ?: 0L, lastStepPeak[jobId] ?: 0L)
            (peak - inUse).coerceAtLeast(0L)
        }

    /** Asks the wired inhibitor to keep the host awake for [pid]; any failure yields null. */
    fun sleepInhibit(pid: Long, jobId: String): SleepInhibition? = try {
        // With no inhibitor wired this is also null, so callers cannot tell absence from failure.
        deps.sleepInhibitor?.inhibitFor(pid, jobId)
    } catch (_: Throwable) {
        null
    }

    /** Drops a finished supervisor's in-memory entry and frees its slot. */
    fun onSupervisorFinished(jobId: String, supervisor: JobSupervisor) {
        // Removes only if this exact supervisor is still registered, so a newer supervisor under
        // the same job id keeps its admitted peak and memory samples.
        if (supervisors.remove(jobId, supervisor)) {
            // Clear the job's admitted peak and memory samples.
            admittedPeaks.remove(jobId)
            lastRss.remove(jobId)
            lastStepPeak.remove(jobId)
        }
        finishActive(jobId)
    }

    /** A resident slot freed: drop its reservation and wake the dispatcher to re-evaluate. */
    private fun finishActive(jobId: String) {
        activeKinds.remove(jobId)
        wakeDispatcher()
    }

    /** Merges [offset] onto the job's attempt row for [attempt], creating the row if it
     *  doesn't exist yet. */
    suspend fun persistIngestOffset(jobId: String, attempt: Int, offset: Long) {
        val store = getStore()
        val existing = store.attempts(jobId).firstOrNull { it.attempt == attempt }
        val row = existing ?: TrainingAttemptRecord(
            parentId = jobId, attempt = attempt,
            admittedAt = nowMillis(),
        )
        // A newly created row is always written, even when the offset matches its default.
        if (row.ingestOffset == offset && existing != null) return // unchanged — skip the write
        store.upsertAttempt(row.copy(ingestOffset = offset))
    }

    /** Closes the job's attempt row — stamp its [TrainingAttemptRecord.state]
     *  (the job's [TrainingJobRecord.state]) + [endedAt]. An already set endedAt is kept. */
    suspend fun recordAttemptEnd(jobId: String, attempt: Int) {
        val store = getStore()
        val job = store.get(jobId) ?: return
        val row = store.attempts(jobId).firstOrNull { it.attempt == attempt } ?: return
        // Keeping an existing endedAt means repeated calls update the state without moving the end
        // time.
        store.upsertAttempt(row.copy(state = job.state, endedAt = row.endedAt ?: nowMillis()))
    }

    companion object
}
