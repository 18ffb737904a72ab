package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.decodeTrainerEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext
import com.seldaro.ai.training.TrainingJobSummary
import kotlin.jvm.internal.Ref

/**
 * Body of the observe flow: replays the job's stored metrics, log tail and
 * samples, publishes one snapshot, then follows new events. Runs inside the
 * producer scope.
 */
internal suspend fun ProducerScope<JobSnapshot>.observeJob(controller: DesktopTrainingController, jobId: String) {
    val record = controller.requireJob(jobId)
    // Read the last sequence on disk before replaying; following starts after it.
    val startSeq = controller.lastSeqOnDisk(jobId)
    val summary = record.toSummary()
    val points = controller.store.metrics(jobId, -1L).map { it.toPoint() }.toMutableList()
    // (step, kind) pairs already in `points`, for deduping followed events.
    val seen = HashSet<Pair<Long, String>>()
    for (point in points) seen += point.step to point.kind
    val tail = withContext(Dispatchers.IO) { LogTailLoader(controller, jobId).load() }
        .lines().filter { it.isNotEmpty() }.toMutableList()
    // One finals row per (promptId, variant), latest wins.
    val finals = LinkedHashMap<Pair<String, String>, JobSample>()
    for (json in withContext(Dispatchers.IO) { controller.reader.all(jobId) }) {
        if (json.str("type") != "sample") continue
        val sample = (decodeTrainerEvent(json) as? TrainerEvent.Sample)?.toJobSample() ?: continue
        // Reassigning an existing key keeps its first position in the LinkedHashMap, so order
        // follows first appearance while the value is the newest.
        finals[sample.promptId to sample.variant] = sample
    }
    // Only the snapshot is trimmed to 500 metric points and 200 log lines; the full lists go on to
    // the collector.
    send(
        JobSnapshot(
            summary = summary,
            metrics = DesktopTrainingController.downsample(points, 500),
            logTail = tail.takeLast(200),
            finals = finals.values.toList(),
        ),
    )
    // The collector extends the same mutable lists and seen set, so followed events repeating a
    // replayed (step, kind) can be deduped.
    controller.reader.follow(jobId, startSeq, controller.hooksFor(jobId)).collect(
        TrainingEventCollector(
            seenPoints = seen,
            points = points,
            summary = Ref.ObjectRef<TrainingJobSummary>().apply { element = summary },
            logTail = tail,
            controller = controller,
            jobId = jobId,
            samples = finals,
            channelScope = this,
        ),
    )
}
