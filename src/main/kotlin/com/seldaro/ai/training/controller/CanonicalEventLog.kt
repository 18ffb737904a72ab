package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.training.CanonicalEvents
import com.seldaro.ai.training.process.ProcessTimestamps
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonObject

/**
 * Per-job canonical event log. Owner-authored events and re-stamped runner
 * lines go through the same writer, so both share one sequence per job.
 */
class CanonicalEventLog(
    private val layout: TrainingLayout,
    private val wallClock: () -> Long,
) {
    /**
     * One writer per job. computeIfAbsent makes concurrent first calls share the same instance, so
     * a job never gets two sequences.
     */
    private val writers = ConcurrentHashMap<String, JobLogWriter>()

    /**
     * tryEmit never suspends. Once a slow subscriber fills these 1024 slots, notifications are
     * dropped, so subscribers should re-read lastSeq rather than count emissions.
     */
    private val _appended = MutableSharedFlow<String>(extraBufferCapacity = 1024)

    /** Emits the jobId whenever a canonical line lands. */
    val appended: SharedFlow<String> = _appended.asSharedFlow()

    /**
     * Also creates the job's writer as a side effect, even from lastSeq or seqFlow.
     */
    fun writer(jobId: String): JobLogWriter =
        writers.computeIfAbsent(jobId) { JobLogWriter(layout.run(it).events) }

    fun lastSeq(jobId: String): Long = writer(jobId).lastSeq.value

    fun seqFlow(jobId: String): StateFlow<Long> = writer(jobId).lastSeq

    /** Appends an Owner-authored canonical event and returns the stamped envelope. */
    fun appendOwner(jobId: String, attempt: Int, type: String, payload: JsonObject): JsonObject {
        val writer = writer(jobId)
        val line = writer.append { seq ->
            CanonicalEvents.envelope(seq, "owner", timestamp(), jobId, attempt, type, payload)
        }
        // Notified only after append returns, so a subscriber reacting to the jobId can find the
        // new line.
        _appended.tryEmit(jobId)
        return line
    }

    /** Re-stamps a runner line into the canonical stream. */
    fun appendRunner(jobId: String, runnerLine: JsonObject): JsonObject {
        val line = writer(jobId).append { seq -> CanonicalEvents.reemit(runnerLine, seq) }
        _appended.tryEmit(jobId)
        return line
    }

    fun timestamp(): String = ProcessTimestamps.format(Instant.ofEpochMilli(wallClock()))

    /**
     * A later writer() call for a job builds a fresh writer.
     */
    fun close() {
        writers.values.forEach { it.close() }
        writers.clear()
    }
}
