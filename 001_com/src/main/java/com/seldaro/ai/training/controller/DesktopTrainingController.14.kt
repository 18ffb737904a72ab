package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.lease.OwnerLease
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class DesktopTrainingController(
    private val config: DesktopTrainingConfig,
    private val store: TrainingJobStore,
    private val ownerLease: OwnerLease,
    private val reader: EventReader,
) : TrainingController {

    private val _jobs = MutableStateFlow<List<TrainingJobSummary>>(emptyList())

    /** Signals that the job list should be re-read from the store. */
    private val refresh = Channel<Unit>(Channel.CONFLATED)

    /** Set when the job list must be re-read from the store. */
    @Volatile
    private var jobsDirty = false

    /** Cached owner liveness together with the monotonic time it was probed. */
    @Volatile
    private var ownerProbe: Pair<Long, Boolean>? = null

    /** True when the job has settled or no longer exists in the store. */
    private suspend fun settled(jobId: String): Boolean = store.get(jobId)?.settled ?: true

    /** Whether the owner lease is currently held, cached for one second. */
    private suspend fun ownerAlive(): Boolean {
        val now = config.clock.monotonicMillis()
        // A probe less than 1000 ms old on the monotonic clock is reused, so frequent callers
        // don't hit the lease each time.
        ownerProbe?.let { (at, alive) -> if (now - at < 1_000L) return alive }
        val alive = withContext(Dispatchers.IO) { ownerLease.current() } != null
        ownerProbe = now to alive
        return alive
    }

    /** Mark the job list stale and signal the refresh channel. */
    private fun markDirty() {
        // The flag is set before the signal so a woken receiver sees it.
        jobsDirty = true
        // On the conflated channel this never suspends, and repeated signals merge into one
        // pending refresh.
        refresh.trySend(Unit)
    }

    private suspend fun refreshJobs() {
        // Only up to 200 jobs are ever listed.
        _jobs.value = store.list(JobFilter(limit = 200)).map { it.toSummary() }
    }

    /** Follow a foreground run's events from [start] using the session's hooks. */
    private fun runForegroundFollow(session: ForegroundSession, id: String, start: Long) =
        reader.follow(id, start, foregroundHooks(session, id))

    /** [CompareGenerator] for a process with no runtime wired in; compare fails `inference_runtime_missing`. */
    private object NoInference : CompareGenerator {
        override suspend fun generate(modelId: String, messages: List<PromptMessage>, maxNewTokens: Int): GeneratedText =
            throw TrainingException(
                "inference_runtime_missing",
                "no inference runtime is wired into this process, so models cannot be compared here",
                retryable = false,
            )
    }

    companion object {
        fun defaultPathPolicy(config: DesktopTrainingConfig): PathPolicy =
            PathPolicy.forHost(
                userRoots = config.appHome.path,
                writeRoot = config.trainingRoot.path,
            )

        /**
         * Stride-downsample metric points to at most [max] entries, sampling train and other points
         * separately and sorting the result by step, then kind. Deterministic.
         */
        fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // A list already within budget is returned as is, without the step/kind sort.
            if (points.size <= max) return points
            // Reserve up to a quarter of the budget for non-train points so they aren't crowded out
            // by the far more numerous train points.
            val (train, eval) = points.partition { it.kind == "train" }
            // With max 100 and 40 non-train points, those get 25 and train gets 75. With only 10
            // non-train points, all 10 are kept and train gets 90.
            val evalBudget = minOf(eval.size, max / 4)
            val trainBudget = max - evalBudget
            return (stride(train, trainBudget) + stride(eval, evalBudget))
                .sortedWith(compareBy<MetricPoint>({ it.step }, { it.kind }))
        }

        private fun stride(points: List<MetricPoint>, budget: Int): List<MetricPoint> {
            if (budget <= 0) return emptyList()
            if (points.size <= budget) return points
            // A single slot keeps the latest point, not the first.
            if (budget == 1) return listOf(points.last())
            val step = (points.size - 1).toDouble() / (budget - 1)
            // Picks evenly spaced indices that always include the first and last point. For 10
            // points and a budget of 4, step is 3, giving indices 0, 3, 6 and 9. The cap guards
            // against rounding pushing an index past the end.
            val picks = (0 until budget).map { i -> points[(i * step).toInt().coerceAtMost(points.size - 1)] }
            return picks.distinct()
        }
    }
}
