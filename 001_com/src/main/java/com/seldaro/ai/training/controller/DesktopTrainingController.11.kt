package com.seldaro.ai.training.controller

import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingJobStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class DesktopTrainingController : TrainingController {

    /**
     * The home directory is user.home, then $HOME, then the working directory.
     */
    private val store = HomeData.trainingJobStore ?: TrainingJobStore(
        com.seldaro.ai.core.paths.HomePaths.forUserHome(
            System.getProperty("user.home") ?: System.getenv("HOME") ?: ".",
        ),
    )
    private val feedbackStore = HomeData.modelFeedbackStore ?: ModelFeedbackStore(
        com.seldaro.ai.core.paths.HomePaths.forUserHome(
            System.getProperty("user.home") ?: System.getenv("HOME") ?: ".",
        ),
    )

    @Volatile
    private var engine: JobEngine? = null

    private val reader = EventReader()
    private val datasetStore = DatasetStore()
    private val logReader = JobLogReader()

    override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> = flow {
        requireJob(jobId)
        emitAll(reader.follow(jobId, afterSeq.coerceAtLeast(0L), hooksFor(jobId)))
    }

    override suspend fun eventsPage(
        jobId: String,
        afterSeq: Long,
        waitMillis: Long,
        max: Int,
    ): EventsPage {
        requireJob(jobId)
        // Negative cursors are treated as 0, the same as in events().
        val after = afterSeq.coerceAtLeast(0L)
        val events = withContext(Dispatchers.IO) {
            val live = engine?.log
            // With no engine running, no live notifier is passed and awaitPage depends only on the
            // reader.
            val notifier = live?.seqFlow(jobId)
            reader.awaitPage(
                jobId = jobId,
                afterSeq = after,
                max = max.coerceIn(1, 1_000),
                waitMillis = waitMillis.coerceIn(0L, 25_000L),
                seqNotifier = notifier,
            )
        }
        // The job is read again after the wait, so the returned state and settled flag describe
        // the job after any events that arrived meanwhile.
        val job = requireJob(jobId)
        // If the page is empty, the caller's cursor is echoed back, so a later poll never moves
        // before seq `after`.
        val lastSeq = events.lastOrNull()?.let { EventReader.seqOf(it) } ?: after
        return EventsPage(events = events, lastSeq = lastSeq, state = job.state, settled = job.settled)
    }

    override fun observe(jobId: String): Flow<JobSnapshot> = channelFlow {
        val job = requireJob(jobId)
        send(job.toSnapshot())
        // A settled job yields exactly one snapshot and then the flow completes.
        if (job.settled) return@channelFlow
        // Live jobs: re-read the row whenever the event stream ticks.
        events(jobId, 0L).collect {
            send(requireJob(jobId).toSnapshot())
        }
    }

    override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries {
        val job = requireJob(jobId)
        val rows = store.metrics(jobId, afterStep)
        val points = rows.map { row -> row.toPoint() }
        // maxPoints is limited to 1..2,000. A value of 1 keeps only the latest point.
        return MetricSeries(jobId, downsample(points, maxPoints.coerceIn(1, 2_000)), job.baselineEvalLoss)
    }

    override suspend fun logs(jobId: String, tail: Int): String {
        requireJob(jobId)
        return withContext(Dispatchers.IO) { logReader.logs(jobId, tail) }
    }

    override suspend fun datasets(): List<DatasetInfo> = datasetStore.list()

    override suspend fun feedback(modelId: String): List<ModelTestSample> = feedbackStore.samples(modelId)

    override suspend fun start(specJson: String, idempotencyKey: String?, submittedBy: String): StartResult =
        jobCreating(
            "use `seldaro train run <spec>` (it runs the job in the foreground), start the app, or run `seldaro serve`",
            { it.start(specJson, idempotencyKey, submittedBy) },
            { it.start(specJson, idempotencyKey, submittedBy) },
        )

    override suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult =
        jobCreating(
            "use `seldaro train run --resume $jobId`, start the app, or run `seldaro serve`",
            { it.resume(jobId, overrides) },
            { it.resume(jobId, overrides) },
        )

    override suspend fun retryRegistration(jobId: String): JobState =
        jobCreating(
            "start the app or run `seldaro serve`, then retry the registration",
            { it.retryRegistration(jobId) },
            { it.retryRegistration(jobId) },
        )

    override suspend fun retryExport(jobId: String): StartResult =
        jobCreating(
            "start the app or run `seldaro serve`, then retry the export",
            { it.retryExport(jobId) },
            { it.retryExport(jobId) },
        )

    override suspend fun setupRuntime(profile: String?, buildLlamaCpp: Boolean): StartResult =
        jobCreating(
            "use `seldaro train setup` (it provisions in the foreground), start the app, or run `seldaro serve`",
            { it.setupRuntime(profile, buildLlamaCpp) },
            { it.setupRuntime(profile, buildLlamaCpp) },
        )

    override suspend fun importModel(request: ModelImportRequest): StartResult =
        jobCreating(
            "use `seldaro model import` (it imports in the foreground), start the app, or run `seldaro serve`",
            { it.importModel(request) },
            { it.importModel(request) },
        )

    public companion object {
        /**
         * Reduces the series to roughly maxPoints by keeping the lowest- and highest-step
         * point of each equal-width bucket, plus the last point.
         */
        public fun downsample(points: List<MetricPoint>, maxPoints: Int): List<MetricPoint> {
            if (points.size <= maxPoints) return points
            // Worked example: 10 points with maxPoints 4 gives 2 buckets of width 5.0, covering
            // indices 0..4 and 5..9. That keeps up to 2 points per bucket plus the last point.
            // When maxPoints is 1, the divisor is 0 and no bucket is built, so only the last point
            // is returned.
            val bucket = points.size.toDouble() / (maxPoints / 2).toDouble()
            return buildList {
                var start = 0
                val buckets = maxPoints / 2
                for (b in 0 until buckets) {
                    val end = kotlin.math.min(points.size, kotlin.math.ceil((b + 1) * bucket).toInt())
                    // Ceiling rounding can leave a bucket with no points once start has reached
                    // the end of the list.
                    if (start >= end) break
                    val chunk = points.subList(start, end)
                    chunk.minByOrNull { it.step }?.let { add(it) }
                    // Checking identity stops a one-point bucket, or a bucket whose lowest and
                    // highest step are the same point, from being added twice.
                    chunk.maxByOrNull { it.step }?.let { if (it !== chunk.minByOrNull { c -> c.step }) add(it) }
                    start = end
                }
                // The result can hold one more point than 2 × buckets. The last point is skipped
                // only if the final bucket already added that same object.
                points.lastOrNull()?.let { if (isEmpty() || last() !== it) add(it) }
            }
        }
    }
}
