package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingJobSummary
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Per-event reducer for [DesktopTrainingController.observe].
 *
 * Holds the state shared by the observed flow (`points`, `seenPoints`,
 * `summary`, `logTail`, `samples`, `channelScope`); [publish] is the shared
 * snapshot publisher.
 */
internal class TrainingEventCollector(
    private val seenPoints: HashSet<Pair<Long, String>>,
    private val points: MutableList<MetricPoint>,
    private val summary: Ref.ObjectRef<TrainingJobSummary>,
    private val logTail: MutableList<String>,
    private val controller: DesktopTrainingController,
    private val jobId: String,
    private val samples: LinkedHashMap<Pair<String, String>, JobSample>,
    private val channelScope: ProducerScope<JobSnapshot>,
) : FlowCollector<TrainerEvent> {
    override suspend fun emit(event: TrainerEvent) {
        when (event) {
            is TrainerEvent.Step -> {
                // A step event without a step number is ignored entirely.
                val step = event.step ?: return
                // The (step, variant) key stops a repeated step event from adding a second train
                // point, but the summary below still updates.
                if (seenPoints.add(step to "train"))
                    points += MetricPoint(step, "train", event.loss, event.lr, event.gradNorm, event.tokPerSec)
                // maxOf keeps stepsDone from moving backward on an out-of-order step. A null
                // maxSteps or loss keeps the old value, but etaSeconds is always replaced, even
                // with null.
                summary.element = summary.element.copy(
                    stepsDone = maxOf(summary.element.stepsDone, step),
                    stepsTotal = event.maxSteps ?: summary.element.stepsTotal,
                    lastLoss = event.loss ?: summary.element.lastLoss,
                    etaSeconds = event.etaSeconds,
                )
                // Treated as non-record below (next if-check) — a step event
                // only mutates the summary, logTail trim, and publish.
            }
            is TrainerEvent.Eval -> {
                // An eval event without a step number is ignored entirely.
                val step = event.step ?: return
                // Any other kind, including null, maps to "eval", so such events share one point
                // per step.
                val variant = when (event.kind) {
                    "baseline" -> "baseline"
                    "final" -> "final"
                    else -> "eval"
                }
                if (seenPoints.add(step to variant))
                    points += MetricPoint(step, variant, event.evalLoss)
                // Record-type: triggers a controller re-poll of the
                // durable record (bottom if-check).
            }
            is TrainerEvent.Log ->
                logTail += "[${event.level ?: "info"}] ${JobLogReader.redactLine(event.message ?: "")}"
            is TrainerEvent.Warning ->
                logTail += "[warning] ${event.code ?: ""}: ${JobLogReader.redactLine(event.message ?: "")}"
            is TrainerEvent.Sample ->
                event.toJobSample()?.let { samples[it.promptId to it.variant] = it }
            is TrainerEvent.Heartbeat -> return   // nothing changes, nothing is published
            else -> {}
        }
        // Durable fields flow through the TrainingJobRecord reducer.
        // Step events only have the summary changed above.
        if (event !is TrainerEvent.Step) controller.store.get(jobId)?.let { summary.element = it.toSummary() }
        // Trimming only past 400 lines, back to the newest 200, avoids trimming on every event; at
        // 401 lines the oldest 201 are dropped.
        if (logTail.size > 400) logTail.subList(0, logTail.size - 200).clear()
        // Every event except Heartbeat reaches here and publishes, including Log, Warning, Sample
        // and unrecognised types.
        publish(channelScope, summary, points, logTail, samples)
    }

    /** Sends the current snapshot, trimmed as the first one is: 500 metric points, 200 log lines. */
    private suspend fun publish(
        scope: ProducerScope<JobSnapshot>,
        summary: Ref.ObjectRef<TrainingJobSummary>,
        points: List<MetricPoint>,
        logTail: List<String>,
        samples: Map<Pair<String, String>, JobSample>,
    ) {
        scope.send(
            JobSnapshot(
                summary = summary.element,
                metrics = DesktopTrainingController.downsample(points, 500),
                logTail = logTail.takeLast(200),
                finals = samples.values.toList(),
            ),
        )
    }
}
