package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.SleepInhibitor
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.lease.GpuLeaseProbe
import com.seldaro.ai.training.lease.HeldOwnerLease
import com.seldaro.ai.training.lease.OwnerLease
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Desktop TrainingController. Nullable collaborators may be absent, and most defaults are built
 * from config, e.g. hfToken reads HF_TOKEN from config.parentEnv.
 */
class DesktopTrainingController(
    internal val config: DesktopTrainingConfig,
    internal val store: TrainingJobStore,
    private val runtime: TrainerRuntime,
    internal val registry: LocalModelRegistry,
    internal val feedbackStore: ModelFeedbackStore,
    private val inferenceRouter: InferenceRouter? = null,
    llamaToolchain: LlamaToolchain? = null,
    llamaSourceBuild: LlamaSourceBuild? = null,
    private val pathPolicy: () -> PathPolicy = { defaultPathPolicy(config) },
    gpuLease: GpuLeaseProbe? = GpuLeaseProbe(config.trainingRoot, config.os),
    memory: HostMemoryProbe = HostMemoryProbe.system(config.os),
    sleepInhibitor: SleepInhibitor? = SleepInhibitor(config.os),
    hfToken: suspend () -> String? = { config.parentEnv["HF_TOKEN"] },
    private val forwarder: OwnerForwarder = OwnerForwarder(),
    compareGenerator: CompareGenerator? = null,
    jobIdRandom: (Int) -> Int = SecureRandom()::nextInt,
) : TrainingController {

    // Fallback compare generator for when neither a generator nor an inference router is given.
    // Every call fails with a non-retryable error instead of returning text.
    private object NoInference : CompareGenerator {
        override suspend fun generate(
            modelId: String,
            messages: List<PromptMessage>,
            maxNewTokens: Int,
        ): GeneratedText =
            throw TrainingException(
                "inference_runtime_missing",
                "no inference runtime is wired into this process, so models cannot be compared here",
                retryable = false,
            )
    }

    // SupervisorJob keeps one failed child coroutine from cancelling the scope and the refresh
    // loop with it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val layout = TrainingLayout(config.trainingRoot)

    private val ownerLease = OwnerLease(
        config.trainingRoot,
        { Instant.ofEpochMilli(config.clock.nowMillis()) },
        { config.hostName },
    )

    // This reads timings before its declaration below. That works because timings is a getter over
    // config with no backing field.
    internal val reader = EventReader(layout, timings.followPollMillis)

    private val datasetStore = DatasetStore(
        layout,
        store,
        feedbackStore,
        registry,
        pathPolicy,
        config.clock::nowMillis,
        config.datasetCapBytes,
    )

    internal val logReader = JobLogReader(layout, reader)

    // Compare generator precedence is the explicit compareGenerator, then one backed by
    // inferenceRouter, then NoInference.
    private val deps = EngineDeps(
        layout,
        config.modelsDir,
        config.hostName,
        config.os,
        timings,
        config.clock,
        store,
        runtime,
        registry,
        feedbackStore,
        inferenceRouter,
        llamaToolchain,
        llamaSourceBuild,
        pathPolicy,
        gpuLease,
        memory,
        sleepInhibitor,
        hfToken,
        config.parentEnv,
        datasetStore,
        compareGenerator ?: inferenceRouter?.let { RouterCompareGenerator(it) } ?: NoInference,
        jobIdRandom,
    )

    private val roleMutex = Mutex()

    @Volatile
    private var engine: JobEngine? = null

    @Volatile
    private var lease: HeldOwnerLease? = null

    @Volatile
    private var foreground: ForegroundSession? = null

    private var changesCollector: Job? = null

    private val _mode = MutableStateFlow(ControllerMode.OBSERVER)
    override val mode: StateFlow<ControllerMode> = _mode.asStateFlow()

    private val _jobs = MutableStateFlow<List<TrainingJobSummary>>(emptyList())
    override val jobs: StateFlow<List<TrainingJobSummary>> = _jobs.asStateFlow()

    // Conflated, so any number of signals sent during a refresh collapse into one pending wake-up.
    internal val refresh = Channel<Unit>(Channel.CONFLATED)

    // Starts dirty so the first loop pass fills the job list even with no subscribers.
    @Volatile
    private var jobsDirty = true

    @Volatile
    private var ownerProbe: Pair<Long, Boolean>? = null

    private val timings: TrainingTimings
        get() = config.timings

    init {
        // Refreshes the job list on a signal or after each poll period, but only
        // while it is marked dirty or someone is observing it.
        scope.launch {
            while (isActive) {
                // Returns null on timeout, so the loop wakes on a refresh signal or after
                // jobsPollMillis, whichever comes first.
                withTimeoutOrNull(config.jobsPollMillis) { refresh.receive() }
                if (!jobsDirty && _jobs.subscriptionCount.value <= 0) continue
                // Cleared before the refresh, so a mark made during refreshJobs causes another
                // pass.
                jobsDirty = false
                runCatching { refreshJobs() }.onFailure {
                    // runCatching would otherwise swallow cancellation and keep the loop running
                    // after the scope is cancelled.
                    if (it is CancellationException) throw it
                    Logger.w(TAG, "job list refresh failed: ${it.message}")
                }
            }
        }
    }

    companion object {
        private const val TAG = "TrainingController"

        private const val ROUTE_ATTEMPTS = 3

        private const val JOBS_LIMIT = 200

        private const val MAX_PAGE = 1000

        /** Upper bound for a blocking wait. */
        private const val MAX_WAIT_MILLIS = 25_000L

        private const val MAX_METRIC_POINTS = 2000

        private const val OWNER_PROBE_MILLIS = 1_000L

        private const val STOP_POLL_MILLIS = 100L

        private const val FOREGROUND_KILL_MARGIN_MILLIS = 15_000L

        private const val VALIDATE_TIMEOUT_MILLIS = 60_000L

        private const val PLAN_TIMEOUT_MILLIS = 300_000L

        private const val ERROR_EXCERPT = 400

        /** States a job can still be cancelled from. */
        private val CANCELLABLE = setOf(JobState.QUEUED, JobState.STARTING, JobState.RUNNING)

        /** States of a job that is still in progress. */
        internal val MOVING = setOf(
            JobState.QUEUED, JobState.STARTING, JobState.RUNNING,
            JobState.STOPPING, JobState.FINALIZING,
        )
    }
}
