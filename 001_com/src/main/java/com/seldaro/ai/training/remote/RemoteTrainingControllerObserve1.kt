/*
 * Streams snapshots of one remote training job into a producer scope: it fetches summary, metric
 * points and recent logs, sends a first snapshot, then folds each streamed event into that local
 * state and sends another.
 */
package com.seldaro.ai.training.remote

import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.TrainingException
import kotlinx.coroutines.channels.ProducerScope

// Publishes an initial snapshot of the job, then republishes it as job events arrive.
internal class RemoteTrainingObserver internal constructor(
    private val controller: RemoteTrainingController,
    private val jobId: String,
) {

    suspend operator fun invoke(scope: ProducerScope<JobSnapshot>) {
        // A missing job fails before anything is sent, with a 404-tagged TrainingException.
        val initial = controller.get(jobId)
            ?: throw TrainingException("job_not_found", "no job $jobId on ${controller.endpoint}", httpStatus = 404)
        var summary = initial.summary
        val points = controller.metrics(jobId, -1L, 500).points.toMutableList()
        // Step and kind pairs already held, so metric events repeating a fetched point are dropped
        // without republishing.
        val seen = points.map { it.step to it.kind }.toHashSet()
        // A failed log fetch is tolerated and starts with no lines.
        val lines = runCatching { controller.logs(jobId, 200) }
            .getOrDefault("").lines().filter { it.isNotEmpty() }.toMutableList()
        val samples = LinkedHashMap<Pair<String, String>, JobSample>()
        // The event stream replays logs from the start, so its first log line replaces the fetched ones.
        var logsReplayed = false
        // Each snapshot is built from current state, downsampling points to 500 and keeping only
        // the last 200 log lines.
        suspend fun publish() = scope.send(
            JobSnapshot(summary, RemoteTrainingController.downsample(points, 500), lines.takeLast(200), samples.values.toList()),
        )
        publish()

        controller.events(jobId, 0L).collect { event ->
            when (event) {
                is JobEvent.Metric -> {
                    val p = event.point
                    if (seen.add(p.step to p.kind)) {
                        points += p
                        publish()
                    }
                }
                is JobEvent.Log -> {
                    if (!logsReplayed) {
                        lines.clear()
                        logsReplayed = true
                    }
                    lines += event.line
                    publish()
                }
                is JobEvent.Sample -> {
                    // Keys like "12_3" hold a tile and a generated image per step and index; a
                    // repeat replaces the entry in place.
                    samples["${event.step}_${event.index}" to "tile"] = event.tile
                    if (event.generatedImage != null) {
                        samples["${event.step}_${event.index}" to "generated"] = event.generatedImage
                    }
                    publish()
                }
                is JobEvent.State -> {
                    // Only state, progress and error change; other summary fields stay as first
                    // fetched.
                    summary = summary.copy(state = event.state, progress = event.progress, error = event.error)
                    publish()
                }
                JobEvent.End -> { }
            }
        }
    }
}
