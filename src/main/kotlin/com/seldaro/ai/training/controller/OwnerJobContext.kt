package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-job context that provides signal-emit and append-to-owner-channel helpers so
 * a launcher can report phase boundaries, progress, warnings and log lines.
 */
class OwnerJobContext(
    val engine: JobEngine,
    val jobId: String,
    val attempt: Int,
    val run: RunDirLayout,
) {
    /**
     * Starts at zero, so the first call passes once the clock exceeds the interval.
     */
    private var lastProgressAt: Long = 0L

    /** Signal the job has entered a named phase. */
    suspend fun phase(name: String) {
        // The phase signal only applies while RUNNING, but the owner event below is appended in
        // any state.
        engine.signalIf(jobId, JobSignal.Phase(name)) { it == JobState.RUNNING }
        phaseEvent(name)
    }

    fun phaseEvent(name: String) {
        engine.appendOwner(jobId, attempt, "phase", buildJsonObject {
            put("name", name)
            put("status", "start")
        })
    }

    /** Throttled progress append (at most once per `PROGRESS_INTERVAL_MILLIS` unless forced or complete). */
    fun progress(what: String, done: Long, total: Long?, unit: String, force: Boolean = false) {
        val now = engine.nowMillis()
        // With the last append at 1000 and now at 1300, 40 of 100 is dropped but 100 of 100 is
        // appended. A null total is throttled by time alone.
        if (!force && now - lastProgressAt < PROGRESS_INTERVAL_MILLIS && (total == null || done < total)) return
        lastProgressAt = now
        engine.appendOwner(jobId, attempt, "progress", buildJsonObject {
            put("what", what); put("done", done); put("total", total); put("unit", unit)
        })
    }

    suspend fun warning(code: String, message: String) {
        engine.ownerWarning(jobId, attempt, code, message)
    }

    fun log(message: String, extra: Map<String, String> = emptyMap()) {
        engine.appendOwner(jobId, attempt, "log", buildJsonObject {
            put("level", "info"); put("message", message)
            for ((k, v) in extra) put(k, v)
        })
    }

    private companion object {
        const val PROGRESS_INTERVAL_MILLIS: Long = 500
    }
}
