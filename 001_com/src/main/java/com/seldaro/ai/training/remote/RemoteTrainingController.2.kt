package com.seldaro.ai.training.remote

import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * TrainingController over HTTP; jobsState holds the result of the most recent unfiltered list
 * call.
 */
class RemoteTrainingController(
    private val options: RemoteTrainingOptions,
) : TrainingController {

    private val jobsState = MutableStateFlow<List<TrainingJobSummary>>(emptyList())

    // ----- endpoints ----------------------------------------------

    override suspend fun list(filter: JobFilter): List<TrainingJobSummary> {
        val query =
            mapOf(
                "state" to filter.state?.wire,
                "kind" to filter.kind?.wire,
                "limit" to filter.effectiveLimit.toString(),
                "before" to filter.beforeCreatedAt?.toString(),
            )
        val body =
            getText("/v1/train/jobs", query = query)
        val jobs = decode(JobsBody.serializer(), body).jobs
        // Only an unfiltered listing replaces the cached job list.
        if (filter.state == null && filter.kind == null && filter.beforeCreatedAt == null) {
            jobsState.value = jobs
        }
        return jobs
    }

    override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> =
        channelFlow {
            var cursor = afterSeq
            while (true) {
                val currentCursor = cursor
                cursor =
                    try {
                        val page = eventsPage(
                            jobId = jobId,
                            afterSeq = currentCursor,
                            waitMillis = options.longPollMillis,
                            max = 100,
                        )
                        for (event in page.items) send(event)
                        // The cursor never moves backward, so a page reporting an older latestSeq
                        // cannot replay events already sent.
                        currentCursor.coerceAtLeast(page.latestSeq)
                    } catch (e: TrainingException) {
                        // Retryable failures keep the cursor and retry without limit, always at
                        // the first-attempt delay; any other failure ends the flow.
                        if (e.retryable) {
                            delay(options.retry.delayMillis(attemptIndex = 0))
                            currentCursor
                        } else {
                            throw e
                        }
                    }
            }
        }

    override suspend fun eventsPage(
        jobId: String,
        afterSeq: Long,
        waitMillis: Long,
        max: Int,
    ): EventsPage {
        // Rounds up to whole seconds and caps at 25; e.g. 1500 ms asks for 2 s, and a negative
        // wait asks for 0.
        val waitSeconds = ((waitMillis.coerceAtLeast(0L) + 999) / 1000).coerceAtMost(25L)
        val path = "${jobPath(jobId)}/events"
        val query =
            mapOf(
                "after" to afterSeq.toString(),
                "wait" to waitSeconds.toString(),
                "max" to max.coerceIn(1, 200).toString(),
            )
        // The HTTP timeout must outlive the server-side wait or every idle poll
        // would time out client-side.
        val timeout = options.requestTimeoutMillis + waitSeconds * 1000
        return decode(
            EventsPage.serializer(),
            getText(path, query = query, timeoutMillis = timeout),
        )
    }

    override fun observe(jobId: String): Flow<JobSnapshot> =
        channelFlow {
            var seq = 0L
            var attempt = 0
            while (true) {
                try {
                    // Each pass re-reads the full state; the wait call's response is discarded and
                    // only paces the loop, its 40 s client timeout outlasting the 30 s server
                    // wait.
                    val body = getText("${jobPath(jobId)}/state", timeoutMillis = 0L)
                    val snapshot = decode(JobSnapshot.serializer(), body)
                    // Keeps the highest sequence seen, so the wait never asks for changes older
                    // than one already delivered.
                    seq = maxOf(seq, snapshot.job.eventSeq.toLong())
                    // A successful read restores the retry budget, so maxAttempts bounds
                    // consecutive failures only.
                    attempt = 0
                    send(snapshot)
                    // A terminal snapshot is still emitted before the flow completes.
                    if (snapshot.job.state.isTerminal) return@channelFlow

                    // change-detect wait: returns early on change, at timeout otherwise
                    getText(
                        "${jobPath(jobId)}/wait",
                        query = mapOf("after_seq" to seq.toString(), "timeout" to "30"),
                        timeoutMillis = 40_000L,
                    )
                } catch (e: TrainingException) {
                    if (e.retryable && attempt < options.retry.maxAttempts) {
                        val delayMillis = options.retry.delayMillis(attempt)
                        attempt += 1
                        delay(delayMillis)
                    } else {
                        throw e
                    }
                }
            }
        }

    override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries =
        decode(
            MetricSeries.serializer(),
            getText(
                "${jobPath(jobId)}/metrics",
                query =
                    mapOf(
                        "after_step" to afterStep.toString(),
                        "max_points" to maxPoints.toString(),
                    ),
            ),
        )

    override suspend fun logs(jobId: String, tail: Int): String =
        getText(
            "${jobPath(jobId)}/logs",
            query = mapOf("tail" to tail.toString()),
        )

    override suspend fun cancel(
        jobId: String,
        mode: StopMode,
        requestedBy: String,
    ): JobState {
        val body = buildJsonObject { put("mode", mode.wire) }
        // requestedBy travels only in the X-Seldaro-Client header, not in the JSON body.
        val text =
            postText(
                "${jobPath(jobId)}/cancel",
                body.toString(),
                headers = mapOf("X-Seldaro-Client" to requestedBy),
            )
        return decode(StateBody.serializer(), text).state
    }

    companion object {
        private fun lengthMismatch(declared: Long, actual: Long): TrainingException =
            TrainingException(
                "dataset_hash_mismatch",
                "the upload produced $actual bytes but declared $declared",
                retryable = false,
            )

        // Thins a series to at most [max] points, keeping every stride-th point and always the last one.
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // A series already within max, or a max below 2, comes back unchanged, since one point
            // cannot hold both the first and the last.
            if (points.size > max && max >= 2) {
                // Rounds (size - 1) / (max - 1) up, so the strided points plus the last never
                // exceed max; e.g. 10 points with max 4 give stride 3 and keep indices 0, 3, 6 and
                // 9.
                val stride = (points.size - 1 + (max - 2)) / (max - 1)
                val out = ArrayList<MetricPoint>(max)
                var i = 0
                // Stops before the last index so the final point is added exactly once.
                while (i < points.size - 1 && out.size < max - 1) {
                    out.add(points[i])
                    i += stride
                }
                out.add(points.last())
                return out
            }
            return points
        }
    }
}
