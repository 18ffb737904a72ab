package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

// This file shows part 5 of 14 of the DesktopTrainingController class. This part runs the
// foreground job loop, including recovery, the local run, and the follow-up of chained jobs.
// Members used here and declared elsewhere in the class:
//   class ForegroundSession
//   private suspend fun stopForegroundJobs(session: ForegroundSession, waitMillis: Long)
//   private suspend fun endForeground(session: ForegroundSession)
//   private fun userStopWaitMillis(): Long
//   private suspend fun performLocal(engine: JobEngine, action: ForegroundAction): Pair<String, Long>
//   fun markDirty()
//   private fun foregroundFlow(controller: DesktopTrainingController, session: ForegroundSession, id: String, after: Long): Flow<TrainerEvent>
class DesktopTrainingController : TrainingController {

    // On cancellation the foreground jobs are stopped first; the session is always ended.
    private suspend fun ProducerScope<TrainerEvent>.runForeground(session: ForegroundSession, action: ForegroundAction) {
        try {
            Recovery(session.engine).run(cancelStale = false)
            session.engine.startDispatcher()
            val (jobId, afterSeq) = performLocal(session.engine, action)
            // Reached only if performLocal returned without throwing.
            markDirty()
            followChain(jobId, afterSeq) { id, seq -> foregroundFlow(this@DesktopTrainingController, session, id, seq) }
        } catch (e: CancellationException) {
            // NonCancellable lets the stop call suspend even though this coroutine is already
            // cancelled; rethrowing keeps the cancellation visible to the caller.
            withContext(NonCancellable) { stopForegroundJobs(session, userStopWaitMillis()) }
            throw e
        } finally {
            withContext(NonCancellable) { endForeground(session) }
        }
    }

    /**
     * Emit the events of [jobId] after [afterSeq], then, whenever that job names a chained job
     * and ended SUCCEEDED, attach to the chained job from its start. Each job id is followed at
     * most once.
     */
    private suspend fun ProducerScope<TrainerEvent>.followChain(
        jobId: String,
        afterSeq: Long,
        source: (String, Long) -> Flow<TrainerEvent>,
    ) {
        var next: Pair<String, Long>? = jobId to afterSeq
        val seen = HashSet<String>()
        while (next != null) {
            val (id, after) = next
            // Cleared each pass, so the loop ends unless a chained hop is set below.
            next = null
            // add returns false for an id already followed, so a chain that loops back to an
            // earlier job ends here instead of repeating forever.
            if (!seen.add(id)) break
            var chained: String? = null
            var lastEnd: TrainerEvent.End? = null
            source(id, after).collect { ev ->
                send(ev)
                // If several WaitingChain events arrive, the last one names the hop.
                if (ev is TrainerEvent.WaitingChain) chained = ev.jobId
                if (ev is TrainerEvent.End) lastEnd = ev
            }
            // Follow the next chain hop only if this hop succeeded.
            val follow = chained
            // A chained job is read from sequence 0, so none of its events are skipped.
            if (follow != null && lastEnd?.state == JobState.SUCCEEDED) next = follow to 0L
        }
    }

}
