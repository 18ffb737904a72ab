package com.seldaro.ai.indexer

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the [LearnFromPr] ingest on a timer.
 *
 * Runs off the scope that [start] receives, under its own supervisor job.
 * [stop] cancels the loop and its scope.
 */
class LearnFromPrScheduler(
    private val learnFromPr: LearnFromPr,
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val limitPerTick: Int = 50,
) {
    @Volatile private var job: Job? = null
    @Volatile private var scope: CoroutineScope? = null

    /** True while the ingest loop is active. */
    val isRunning: Boolean get() = job?.isActive == true

    /** Start ingesting on [parent]'s context. No-op if already running. */
    fun start(parent: CoroutineScope) {
        if (isRunning) return
        // Child of the parent's job, so cancelling the parent ends the loop. As a supervisor, a
        // failing child does not cancel the parent.
        val supervisor = SupervisorJob(parent.coroutineContext[Job])
        val loopScope = CoroutineScope(parent.coroutineContext + supervisor + Dispatchers.Default)
        scope = loopScope
        job = loopScope.launch {
            while (isActive) {
                try {
                    val results = learnFromPr.ingestRecent(limitPerTick)
                    // A result with no skip reason counts as written.
                    val wrote = results.count { it.skipped == null }
                    if (wrote > 0) Logger.i("LearnFromPr", "Learn-from-PR ingest tick wrote $wrote commit(s)")
                } catch (e: Exception) {
                    Logger.w("LearnFromPr", "Learn-from-PR tick failed: ${e.message}", e)
                }
                // Sits outside the try, so cancellation during the wait ends the loop. The first
                // tick runs at once on start, before any wait.
                delay(pollIntervalMs)
            }
        }
    }

    /** Stop the loop and release its scope. */
    fun stop() {
        job?.cancel()
        job = null
        // Also cancels the supervisor job, ending anything else launched in this scope.
        scope?.cancel()
        scope = null
    }

    companion object {
        /** Default poll interval — 30 minutes. */
        const val DEFAULT_POLL_INTERVAL_MS: Long = 30L * 60L * 1000L
    }
}
