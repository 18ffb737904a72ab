/*
 * Folds one job's trainer events into caller-owned mutable state and publishes a fresh snapshot
 * after each applied event. Because the lists, maps and the summary Ref are passed in, the state
 * builds up across the whole flow and the caller sees every update. Status-changing events reload
 * the summary from the controller.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingJobSummary
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Translates one [TrainerEvent] into the mutable per-job state and republishes a
 * snapshot.
 */
internal class TrainerEventCollector(
    private val scope: ProducerScope<JobSnapshot>,
    private val controller: RemoteTrainingController,
    private val jobId: String,
    private val points: MutableList<MetricPoint>,
    private val seenPoints: MutableSet<Pair<Long, String>>,
    private val samples: LinkedHashMap<Pair<String, String>, JobSample>,
    private val logTail: MutableList<String>,
    private val summary: Ref.ObjectRef<TrainingJobSummary>,
) : FlowCollector<TrainerEvent> {
    override suspend fun emit(event: TrainerEvent) {
        when (event) {
            is TrainerEvent.Step -> {
                val s = event.step ?: return
                // Keying on (step, kind) means a repeated step adds no duplicate point, while the
                // summary below is still updated.
                if (seenPoints.add(s to "train")) {
                    points += MetricPoint(s, "train", event.loss, event.lr, event.gradNorm, event.tokPerSec)
                }
                // stepsDone never goes backwards: step 5 arriving after step 8 keeps 8. etaSeconds
                // is replaced even when the event carries null.
                summary.element = summary.element.copy(
                    stepsDone = maxOf(summary.element.stepsDone, s),
                    stepsTotal = event.maxSteps ?: summary.element.stepsTotal,
                    lastLoss = event.loss ?: summary.element.lastLoss,
                    etaSeconds = event.etaSeconds,
                )
            }
            is TrainerEvent.Eval -> {
                val s = event.step ?: return
                // Any kind other than baseline or final is filed as eval, so it updates
                // lastEvalLoss.
                val kind = when (event.kind) { "baseline" -> "baseline"; "final" -> "final"; else -> "eval" }
                if (seenPoints.add(s to kind)) {
                    points += MetricPoint(s, kind, event.evalLoss)
                }
                summary.element = if (kind == "baseline") {
                    summary.element.copy(baselineEvalLoss = event.evalLoss ?: summary.element.baselineEvalLoss)
                } else {
                    summary.element.copy(lastEvalLoss = event.evalLoss ?: summary.element.lastEvalLoss)
                }
            }
            is TrainerEvent.Phase -> if (event.status != "end") summary.element = summary.element.copy(phase = event.name ?: summary.element.phase)
            is TrainerEvent.Log -> logTail += "[${event.level ?: "info"}] ${event.message.orEmpty()}"
            is TrainerEvent.Warning -> logTail += "[warning] ${event.code.orEmpty()}: ${event.message.orEmpty()}"
            is TrainerEvent.Sample -> event.toJobSample()?.let { samples[it.promptId to it.variant] = it }
            // Status-changing events: re-read the summary from the controller, keeping the current one on failure.
            is TrainerEvent.State, is TrainerEvent.End, is TrainerEvent.Reopened, is TrainerEvent.Registered -> {
                // A thrown error becomes null through runCatching. That case, a missing job and a
                // null summary all keep the current summary.
                summary.element = runCatching { controller.get(jobId)?.summary }.getOrNull() ?: summary.element
            }
            else -> return
        }
        // Past 400 lines the tail is cut to the newest 200. For example, 401 lines drops the
        // oldest 201.
        if (logTail.size > 400) logTail.subList(0, logTail.size - 200).clear()
        // This is reached only for handled events. A null step or an unmatched event returns early
        // without publishing.
        publish(scope, summary, points, logTail, samples)
    }
}
