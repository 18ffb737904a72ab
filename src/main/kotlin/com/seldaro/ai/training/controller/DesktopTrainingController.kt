/*
 * Coordinates training on one host among processes that share a training root, through an owner
 * lease kept under that root. The process holding the lease runs a JobEngine and executes commands
 * itself; a process without it forwards commands to the owner's Local API, or, when no one owns
 * the host, briefly claims a foreground lease and runs the command in-process. Each command first
 * resolves a Route from the local fields and the lease, and a lost claim race (RouteRaceLost)
 * re-routes it, up to three tries in all. A claim runs in a fixed order: lease, then Recovery,
 * then the engine's dispatcher; ending a role drains the engine, releases the lease and clears the
 * role fields. A background loop keeps the reactive job list current, woken by markDirty after
 * each command that may change jobs.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.inference.HostMemoryProbe
import com.seldaro.ai.training.inference.SystemHostMemoryProbe
import com.seldaro.ai.training.runtime.TrainingLayout
import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.platform.redact
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.SleepInhibitor
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.ControllerMode
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.ModelFeedbackStore
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.lease.GpuLeaseProbe
import com.seldaro.ai.training.lease.HeldOwnerLease
import com.seldaro.ai.training.lease.OwnerClaim
import com.seldaro.ai.training.lease.OwnerInfo
import com.seldaro.ai.training.lease.OwnerKind
import com.seldaro.ai.training.lease.OwnerLease
import com.seldaro.ai.training.remote.RemoteTrainingController
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.spec.SpecValidator
import com.seldaro.ai.training.trainingJson
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import com.seldaro.ai.training.FailureCodes


/**
 * Most collaborators have defaults built from config, so callers mostly pass the store, runtime,
 * registry and feedback store. Job ids draw from a SecureRandom unless jobIdRandom is replaced,
 * and the compare generator is either the one given, one wrapping the inference router, or
 * NoInference when neither exists.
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
    memory: HostMemoryProbe = SystemHostMemoryProbe(config.os),
    sleepInhibitor: SleepInhibitor? = SleepInhibitor(config.os),
    hfToken: suspend () -> String? = { config.parentEnv["HF_TOKEN"] },
    private val forwarder: OwnerForwarder = OwnerForwarder(),
    compareGenerator: CompareGenerator? = null,
    jobIdRandom: (Int) -> Int = SecureRandom()::nextInt,
) : TrainingController {

    // Fallback compare generator used when no generator and no inference router were supplied;
    // every call fails at once with a non-retryable `inference_runtime_missing`, so a compare job
    // fails instead of hanging.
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

    // SupervisorJob keeps one failing child, such as an engine change collector, from cancelling
    // the refresh loop and the others. shutdown and simulateCrash cancel this scope last.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The absolute form of the root, so run paths stay the same whatever the working directory.
    private val layout = TrainingLayout(config.trainingRoot.absoluteFile)

    // Clock and host name go in as lambdas, so each claim or probe reads them at that moment.
    private val ownerLease = OwnerLease(
        config.trainingRoot,
        { Instant.ofEpochMilli(config.clock.nowMillis()) },
        { config.hostName },
    )

    // timings is a getter over config, so it can be read here although it is declared further
    // down.
    internal val reader = EventReader(layout, timings.followPollMillis)

    // Datasets are bounded by config.datasetCapBytes, and paths are checked with the same
    // pathPolicy supplier the host checks use.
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

    // One bundle of dependencies shared by every engine newEngine builds, long-lived or
    // foreground, so all engines see the same store, layout, clock and compare generator.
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

    // Serialises changes of role: claiming the owner or foreground lease and ending them, so
    // engine, lease and foreground change together.
    private val roleMutex = Mutex()

    // Non-null while this process owns the host, either as a long-lived owner or as a foreground
    // session; route() checks it first.
    @Volatile
    private var engine: JobEngine? = null

    // The lease matching engine; released and cleared together with it.
    @Volatile
    private var lease: HeldOwnerLease? = null

    // Set only between claimForeground and endForeground; its presence tells a foreground engine
    // from a long-lived one.
    @Volatile
    private var foreground: ForegroundSession? = null

    // The collector of the current engine's changes; newEngine replaces it and every path that
    // gives up the role cancels it.
    private var changesCollector: Job? = null

    // Starts as OBSERVER, turns OWNER or UNAVAILABLE through claimOwnership and FOREGROUND through
    // claimForeground, and returns to OBSERVER once the role is given up.
    private val _mode = MutableStateFlow(ControllerMode.OBSERVER)
    override val mode: StateFlow<ControllerMode> = _mode.asStateFlow()

    // Holds at most JOBS_LIMIT summaries, written by refreshJobs and by an unfiltered list() call.
    private val _jobs = MutableStateFlow<List<TrainingJobSummary>>(emptyList())
    override val jobs: StateFlow<List<TrainingJobSummary>> = _jobs.asStateFlow()

    // Conflated, so any number of markDirty calls between two loop passes wake the loop once.
    internal val refresh = Channel<Unit>(Channel.CONFLATED)

    // Starts true so the first pass of the refresh loop loads the list even with no subscriber.
    @Volatile
    private var jobsDirty = true

    // Monotonic time of the last lease probe and whether an owner was alive then; read by
    // ownerAlive().
    @Volatile
    private var ownerProbe: Pair<Long, Boolean>? = null

    // Read through config on each access, never stored in a field.
    private val timings: TrainingTimings
        get() = config.timings

    init {
        // Refreshes the job list on a signal or after each poll period, but only
        // while it is marked dirty or someone is observing it.
        scope.launch {
            // The loop ends only when the scope is cancelled by shutdown or simulateCrash.
            while (isActive) {
                // Waits at most jobsPollMillis for a markDirty signal; a timeout and a signal both
                // fall through to the check below.
                withTimeoutOrNull(config.jobsPollMillis) { refresh.receive() }
                // A pass with nothing marked dirty and no collector of jobs is skipped; while
                // anyone collects jobs, the list is reloaded every period even if nothing was
                // marked.
                if (!jobsDirty && _jobs.subscriptionCount.value <= 0) continue
                // Cleared before the query, so a markDirty landing during refreshJobs leaves the
                // flag set and another pass follows.
                jobsDirty = false
                runCatching { refreshJobs() }.onFailure {
                    // Cancellation is rethrown so the loop stops with its scope; any other failure
                    // is only logged and the loop keeps polling.
                    if (it is CancellationException) throw it
                    Logger.w(TAG, "job list refresh failed: ${it.message}")
                }
            }
        }
    }

    /**
     * Tries to take the training-owner role and, on success, runs crash recovery before the
     * dispatcher starts.
     */
    suspend fun claimOwnership(kind: OwnerKind, apiPort: Int?): OwnershipResult {
        // Foreground claims need a command and a dispatch-only engine, which claimForeground sets
        // up.
        require(kind != OwnerKind.FOREGROUND) { "a foreground owner is claimed through execute()" }
        // withLock is inline, so the returns inside exit claimOwnership itself; only the Claimed
        // branch yields an engine as the lock's value.
        val claimed = roleMutex.withLock {
            // This process already holds a role: a long-lived engine answers Owner with an empty
            // report and no second recovery, while a running foreground session makes this caller
            // an Observer of that session's lease.
            if (engine != null) {
                return if (foreground == null) {
                    OwnershipResult.Owner(RecoveryReport())
                } else {
                    OwnershipResult.Observer(lease?.info)
                }
            }
            // The claim touches files, so it runs on the IO dispatcher while the mutex is held.
            when (val outcome = withContext(Dispatchers.IO) { ownerLease.claim(kind, apiPort) }) {
                is OwnerClaim.Claimed -> {
                    // Long-lived and without a dispatch-only set, so the engine may dispatch any
                    // queued job.
                    val engine = newEngine(longLived = true, dispatchOnly = null)
                    lease = outcome.lease
                    this.engine = engine
                    // Mode flips only after engine and lease are both set, so observers of mode
                    // never see OWNER without an engine.
                    _mode.value = ControllerMode.OWNER
                    engine
                }
                is OwnerClaim.HeldBy -> {
                    // Another process holds the lease; its info goes back so callers can name the
                    // owner.
                    _mode.value = ControllerMode.OBSERVER
                    return OwnershipResult.Observer(outcome.owner)
                }
                is OwnerClaim.Failed -> {
                    // The lease could not be read or written at all, which differs from it being
                    // held elsewhere.
                    _mode.value = ControllerMode.UNAVAILABLE
                    Logger.w("TrainingController", "cannot claim the training owner lease: ${outcome.message}")
                    return OwnershipResult.Unavailable(outcome.message)
                }
            }
        }

        // Recovery runs only once the lease is held, and off the role mutex.
        val report = Recovery(claimed).run(autoResume = true)
        // The dispatcher starts only after recovery has run on the claimed engine.
        claimed.startDispatcher()
        // Recovery may have resumed or settled jobs, so the list is reloaded.
        markDirty()
        return OwnershipResult.Owner(report)
    }

    /** A running foreground session: its engine, lease, command and jobs. */
    internal class ForegroundSession(
        val engine: JobEngine,
        val lease: HeldOwnerLease,
        val command: String,
        val jobs: Set<String>,
    )

    /** Where one command goes: the local engine, a remote owner, or nowhere. */
    private sealed interface Route {
        /**
         * foreground is true when the local engine belongs to a foreground session, which runs
         * only its own jobs.
         */
        data class Local(val engine: JobEngine, val foreground: Boolean) : Route

        /** Forwarded to the remote owner. */
        data class Forward(val remote: RemoteTrainingController, val owner: OwnerInfo) : Route

        /** Another window runs a foreground session already. */
        data class ForegroundElsewhere(val owner: OwnerInfo) : Route

        /** No live owner. */
        data object NoOwner : Route
    }

    /** The owner changed while a command was being routed. */
    private class RouteRaceLost : Exception("the training owner changed while routing") {
        /** Skips capturing a stack trace. */
        override fun fillInStackTrace(): Throwable = this
    }

    /** Updates the API port on the owner lease, unless a foreground session is running. */
    fun updateApiPort(apiPort: Int?) {
        // A foreground session's lease was claimed with no API port, and this leaves it without
        // one.
        if (foreground == null) lease?.updateApiPort(apiPort)
    }

    /** Training headroom of this window's engine, or 0 without one. */
    fun trainingHeadroomBytes(): Long = engine?.trainingHeadroomBytes() ?: 0L

    // Foreground jobs are stopped at a checkpoint and their session ended first; that clears
    // engine, so the locked block below then finds an engine only for a long-lived owner.
    override suspend fun shutdown(drainMillis: Long) {
        foreground?.let { session ->
            stopForegroundJobs(session, drainMillis)
            endForeground(session)
        }
        roleMutex.withLock {
            engine?.let {
                // Drains within drainMillis before releasing the lease, so no job is left running
                // once another process may claim the host.
                it.drain(drainMillis)
                lease?.release()
                engine = null
                lease = null
            }
            changesCollector?.cancel()
            _mode.value = ControllerMode.OBSERVER
        }
        // Cancelled after the role is released, which stops the refresh loop and every collector
        // launched in this scope.
        scope.cancel()
    }

    /** Simulates a crash: abandons the engine instead of draining it, then drops the role. */
    internal fun simulateCrash() {
        // No mutex and no drain: running jobs are abandoned as they are, left for the Recovery
        // that runs when an owner next claims the host.
        engine?.abandon()
        lease?.release()
        engine = null
        lease = null
        foreground = null
        changesCollector?.cancel()
        _mode.value = ControllerMode.OBSERVER
        scope.cancel()
    }

    // MARK: private

    private fun newEngine(longLived: Boolean, dispatchOnly: MutableSet<String>?): JobEngine {
        // Engines run in the controller's scope, so cancelling the scope stops them as well.
        val e = JobEngine(deps, scope, longLived, dispatchOnly)
        // Only one engine is followed at a time; the previous engine's collector is cancelled
        // before the new one starts.
        changesCollector?.cancel()
        // Follows the new engine's changes so the controller's mode stays in sync with it.
        changesCollector = scope.launch {
            // Every change the engine emits marks the job list dirty, which wakes the refresh
            // loop.
            e.changes.collect { markDirty() }
        }
        return e
    }

    private suspend fun route(): Route {
        // A local engine wins without reading the lease; foreground marks whether it belongs to a
        // foreground session.
        engine?.let { return Route.Local(it, foreground != null) }
        // The lease file is read on the IO dispatcher; no live holder means NoOwner.
        val info = withContext(Dispatchers.IO) { ownerLease.current() } ?: return Route.NoOwner
        val port = info.apiPort
        // An owner without an API port, or a foreground command, cannot take forwarded commands,
        // so it is reported rather than forwarded.
        if (port == null || info.kind == OwnerKind.FOREGROUND) {
            return Route.ForegroundElsewhere(info)
        }
        // The forwarder supplies a remote controller for the owner's Local API port.
        return Route.Forward(forwarder.forPort(port), info)
    }

    private suspend fun <T> routed(block: suspend (Route) -> T): T {
        // Tries up to ROUTE_ATTEMPTS (3) times; each try routes afresh, so after a lost race the
        // next try sees the owner that won.
        for (attempt in 0 until ROUTE_ATTEMPTS) {
            // True on the third try (attempt index 2), matching ROUTE_ATTEMPTS; a race lost then
            // ends the loop.
            val last = attempt == 2
            try {
                // Only RouteRaceLost is retried; any other exception from the block propagates on
                // the first try.
                return block(route())
            } catch (lost: RouteRaceLost) {
                if (last) break
            }
        }
        // Reached only when all three tries lost a race; answered as a 409.
        throw TrainingException(
            "training_owner_elsewhere",
            "the training owner of this host changed while the command was being routed; try again",
            status = 409,
        )
    }

    /** Run [local] on the engine or [forward] to the remote controller; never foreground. */
    private suspend fun <T> jobCreating(
        noOwnerRemedy: String,
        forward: suspend (RemoteTrainingController) -> T,
        local: suspend (JobEngine) -> T,
    ): T {
        // Job-creating commands never claim a foreground owner here: NoOwner and any foreground
        // owner, local or elsewhere, become errors naming the remedy or the owner.
        val result = when (val route = route()) {
            is Route.Local -> {
                // A foreground session in this process runs only its own job, so it takes no new
                // ones.
                if (route.foreground) throw ownerElsewhere(foregroundSelf())
                local(route.engine)
            }
            is Route.Forward -> forward(route.remote)
            is Route.ForegroundElsewhere -> throw ownerElsewhere(route.owner)
            Route.NoOwner -> throw noOwner(noOwnerRemedy)
        }
        // a job may have been created
        markDirty()
        return result
    }

    /** Run [local] on the engine or [forward] to the remote; allowed under foreground. */
    private suspend fun <T> jobless(
        forward: suspend (RemoteTrainingController) -> T,
        local: suspend () -> T,
    ): T {
        // Everything except Forward, including NoOwner and a foreground owner elsewhere, runs the
        // local block in this process without any lease.
        val result = when (val route = route()) {
            is Route.Forward -> forward(route.remote)
            else -> local()
        }
        markDirty()
        return result
    }

    // Prefers the foreground session's lease info and falls back to the held lease.
    private fun foregroundSelf(): OwnerInfo? =
        foreground?.lease?.info ?: lease?.info

    // The message names a foreground owner by its command and pid, and any other owner by kind and
    // pid, noting that it has no Local API; a null owner is "another process".
    private fun ownerElsewhere(owner: OwnerInfo?): TrainingException {
        val who = when {
            owner == null -> "another process"
            owner.kind == OwnerKind.FOREGROUND ->
                "the foreground command `seldaro ${owner.command ?: "?"}` (pid ${owner.pid})"
            else -> "${owner.kindWire ?: "an owner"} (pid ${owner.pid}) without a Local API"
        }
        return TrainingException(
            code = "training_owner_elsewhere",
            message = "training on this host is owned by $who, which runs only its own job",
            hint = "wait for it to finish, or cancel its job with `seldaro train cancel <job>`",
            retryable = true,
            status = 409,
        )
    }

    // remedy becomes the hint, so each command can suggest its own way to get an owner.
    private fun noOwner(remedy: String): TrainingException = TrainingException(
        code = "no_training_owner",
        message = "no training owner (the app or `seldaro serve`) is running on this host",
        hint = remedy,
        retryable = true,
        status = 409,
    )

    /**
     * Routes [action] to the local engine, a remote owner, or a newly claimed foreground
     * session, re-routing a bounded number of times when the owner changes meanwhile;
     * the returned flow then follows the resulting job.
     */
    fun execute(action: ForegroundAction): Flow<TrainerEvent> = channelFlow {
        // Assigned by whichever branch performs the action, then handed to followChain.
        var jobId: String
        var afterSeq: Long
        // The label lets a lost foreground claim re-route from the top of the next try.
        attemptAction@ for (attempt in 0 until ROUTE_ATTEMPTS) {
            when (val route = route()) {
                is Route.Local -> {
                    // This process already runs a foreground session, which takes no further
                    // commands.
                    if (route.foreground) throw ownerElsewhere(foregroundSelf())
                    // The action becomes a job on the local long-lived engine; the pair is its id
                    // and the sequence to follow after.
                    val performed = performLocal(route.engine, action)
                    jobId = performed.first
                    afterSeq = performed.second
                    // the command may have created a job
                    markDirty()
                    // Events are read from disk with hooks that wake on the engine's appends.
                    followChain(jobId, afterSeq) { id, after -> reader.follow(id, after, hooksFor(id)) }
                    return@channelFlow
                }
                is Route.Forward -> {
                    // another process owns the host; perform the action through its controller
                    val performed = performRemote(route.remote, action)
                    jobId = performed.first
                    afterSeq = performed.second
                    markDirty()
                    followChain(jobId, afterSeq) { id, after -> route.remote.events(id, after) }
                    return@channelFlow
                }
                is Route.ForegroundElsewhere -> {
                    // another foreground command owns the host; reject with its identity
                    throw ownerElsewhere(route.owner)
                }
                // No owner anywhere: this process becomes a foreground owner for the command.
                Route.NoOwner -> {
                    // claim the host for this command; a lost race re-routes from the top
                    val claimed = try {
                        // The command string is recorded on the lease, so other processes can name
                        // it in their errors.
                        claimForeground(action.command)
                    } catch (race: RouteRaceLost) {
                        // Another process or coroutine won the lease; the next try routes to that
                        // owner.
                        continue@attemptAction
                    }
                    // Runs the session to its end; the flow completes once the followed jobs end.
                    runForeground(claimed, action)
                    return@channelFlow
                }
            }
        }
        // Reached only when every try lost the race for the owner.
        throw TrainingException(
            code = "training_owner_elsewhere",
            message = "the training owner of this host changed while the command was being routed; try again",
            status = 409,
        )
    }

    // On cancellation the foreground jobs are stopped first; the session is always ended.
    private suspend fun ProducerScope<TrainerEvent>.runForeground(session: ForegroundSession, action: ForegroundAction) {
        // Recovery (without auto-resume), dispatcher and action run in that order, so the action's
        // job is dispatched only after recovery.
        try {
            Recovery(session.engine).run(autoResume = false)
            session.engine.startDispatcher()
            val (jobId, afterSeq) = performLocal(session.engine, action)
            markDirty()
            // Each chained job is followed through the session's hooks, which report the owner
            // gone once the session ends.
            followChain(jobId, afterSeq) { id, seq -> runForegroundFollow(session, id, seq) }
        } catch (e: CancellationException) {
            // A cancelled collector stops the session's jobs at a checkpoint, waiting at most
            // userStopWaitMillis, and then lets the cancellation continue.
            withContext(NonCancellable) { stopForegroundJobs(session, userStopWaitMillis()) }
            throw e
        } finally {
            // NonCancellable so the drain and lease release complete even though the coroutine is
            // being cancelled.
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
        // The next hop to follow as job id and sequence; null ends the loop.
        var next: Pair<String, Long>? = jobId to afterSeq
        // Job ids already followed; a chain that leads back to one of them stops instead of
        // looping.
        val seen = HashSet<String>()
        while (next != null) {
            val (id, after) = next
            next = null
            // add returns false for a repeated id, which breaks out of the loop.
            if (!seen.add(id)) break
            var chained: String? = null
            var lastEnd: TrainerEvent.End? = null
            // Every event is forwarded downstream before it is inspected, so the caller sees the
            // same stream that is scanned here.
            source(id, after).collect { ev ->
                send(ev)
                // If several log lines name a chained job, the last one names the hop.
                if (ev is TrainerEvent.Log) str(ev.raw, "chained_job")?.let { chained = it }
                // Only the last End seen decides whether the chain continues.
                if (ev is TrainerEvent.End) lastEnd = ev
            }
            // Follow the next chain hop only if this hop succeeded.
            val follow = chained
            // A chained job is followed from its start (sequence 0). Example: job A ends SUCCEEDED
            // and logged chained_job B, so B is followed from 0; had A ended FAILED, the flow
            // would stop after A.
            if (follow != null && lastEnd?.state == JobState.SUCCEEDED) next = follow to 0L
        }
    }


    /** Acquire the FOREGROUND owner under the mutex and start a session whose jobs are tracked
     *  in a dispatch-only set. A failed claim is a `training_unavailable` (HTTP 503). */
    private suspend fun claimForeground(command: String): ForegroundSession = roleMutex.withLock {
        // A role already held in this process means another command got there first; the caller
        // re-routes to it.
        if (engine != null) throw RouteRaceLost()
        // The claim is blocking I/O, so it runs on the IO dispatcher.
        when (val claim = withContext(Dispatchers.IO) {
            ownerLease.claim(OwnerKind.FOREGROUND, null, command)
        }) {
            is OwnerClaim.Claimed -> {
                // A concurrent set because the engine and stopForegroundJobs both use it; the same
                // instance goes to the engine and to the session, so the session's job list is
                // whatever the engine dispatches only.
                val dispatchOnly = ConcurrentHashMap.newKeySet<String>()
                // Not long-lived, and restricted to the ids in the dispatch-only set.
                val e = newEngine(longLived = false, dispatchOnly = dispatchOnly)
                val s = ForegroundSession(e, claim.lease, command, dispatchOnly)
                // Engine, lease and foreground are set together under the mutex.
                engine = e; lease = claim.lease; foreground = s
                _mode.value = ControllerMode.FOREGROUND
                // The session is the value of withLock and so of claimForeground.
                s
            }
            is OwnerClaim.HeldBy -> throw RouteRaceLost()
            is OwnerClaim.Failed -> throw TrainingException(
                code = "training_unavailable",
                message = "cannot take the training owner lease: ${claim.message}",
                status = 503,
            )
        }
    }

    /** Run [block] inside a held foreground span, after recovery on its engine. The span is
     *  always ended through [endForeground] on the NonCancellable context, on success and on
     *  failure alike. */
    private suspend fun <T> withForegroundOwner(
        command: String,
        block: suspend (JobEngine) -> T,
    ): T {
        // A lost race surfaces here as RouteRaceLost, which routed() turns into another routing
        // attempt.
        val s = claimForeground(command)
        // Recovery never auto-resumes under a foreground claim, so the command runs alone.
        val out = try {
            Recovery(s.engine).run(autoResume = false)
            block(s.engine)
        } catch (t: Throwable) {
            // NonCancellable so cancellation of the caller can never strand the FOREGROUND claim.
            withContext(NonCancellable) { endForeground(s) }
            // The original error is rethrown after the claim is ended.
            throw t
        }
        // The success path ends the claim too, before the result is returned.
        withContext(NonCancellable) { endForeground(s) }
        return out
    }


    // Ids are copied first since the set may change while jobs are cancelled.
    private suspend fun stopForegroundJobs(session: ForegroundSession, waitMillis: Long) {
        // A job missing from the store is skipped; only QUEUED, STARTING and RUNNING jobs are
        // asked to stop.
        for (id in session.jobs.toList()) {
            val state = store.get(id)?.state ?: continue
            // Stops at a checkpoint on behalf of "cli"; one failing cancel is logged and the rest
            // are still stopped.
            if (state in CANCELLABLE) {
                try {
                    session.engine.cancel(jobId = id, mode = StopMode.CHECKPOINT, requestedBy = "cli")
                } catch (e: Throwable) {
                    Logger.w("TrainingController", "stopping foreground job $id: ${e.message}")
                }
            }
        }
        // Wait, bounded by waitMillis, for the stopped jobs to settle.
        withTimeoutOrNull(waitMillis) { awaitForegroundJobsStopped(session) }
    }

    /** Close the foreground owner idempotently: drain within the grace, then release. */
    private suspend fun endForeground(session: ForegroundSession) {
        // Idempotent: a session already ended, or replaced, fails the identity check and nothing
        // happens.
        roleMutex.withLock {
            if (foreground !== session) return
            try {
                // Drains within the immediate-stop grace from timings.
                session.engine.drain(timings.stopGraceNowMillis)
            } catch (e: CancellationException) {
                // Cancellation still propagates, but the finally block releases the lease first.
                throw e
            } catch (e: Exception) {
                Logger.w("TrainingController", "closing the foreground owner: ${e.message}")
            } finally {
                // Lease release and clearing the fields run even when the drain failed, so a
                // failed drain never keeps the foreground role.
                session.lease.release()
                foreground = null
                engine = null
                lease = null
                changesCollector?.cancel()
                _mode.value = ControllerMode.OBSERVER
                // The session's jobs changed state, so the list is reloaded.
                markDirty()
            }
        }
    }

    /** Client wait for a drain-stopping service: the checkpoint stop grace plus a fixed margin. */
    private fun userStopWaitMillis(): Long = timings.stopGraceCheckpointMillis + FOREGROUND_KILL_MARGIN_MILLIS

    /**
     * Remote foreground path: same contract as [performLocal], but the action goes to a
     * [RemoteTrainingController].
     */
    private suspend fun performRemote(
        remote: RemoteTrainingController,
        action: ForegroundAction,
    ): Pair<String, Long> = when (action) {
        is ForegroundAction.Setup -> remote.setupRuntime(action.profile, action.buildLlamaCpp)
            .let { it.jobId to 0L }
        is ForegroundAction.Start -> remote.start(action.specJson, action.idempotencyKey, action.submittedBy)
            .let { it.jobId to 0L }
        is ForegroundAction.Resume -> {
            // Same snapshot-before-resume as the local path.
            val afterSeq = lastSeqOnDisk(action.jobId)
            // The last sequence is read from this host's events file before the remote resume, so
            // events written by the resumed run come after it.
            remote.resume(action.jobId, action.overrides).let { it.jobId to afterSeq }
        }
        is ForegroundAction.Import -> remote.importModel(action.request).let { it.jobId to 0L }
        is ForegroundAction.Convert -> remote.convertModel(action.request).let { it.jobId to 0L }
        is ForegroundAction.Compare -> remote.compare(action.request).let { it.jobId to 0L }
    }

    /** Local foreground path: the action becomes a job on [engine]; returns its id and the seq to follow from. */
    private suspend fun performLocal(engine: JobEngine, action: ForegroundAction): Pair<String, Long> = when (action) {
        is ForegroundAction.Setup -> JobFactory(engine).provision(action.profile, action.buildLlamaCpp, "cli")
            .let { it.jobId to 0L }
        is ForegroundAction.Start -> startLocal(engine, action.specJson, action.idempotencyKey, action.submittedBy)
            .let { it.jobId to 0L }
        is ForegroundAction.Resume -> {
            // Events already on disk are not replayed after the resume.
            val afterSeq = lastSeqOnDisk(action.jobId)
            // Reading the sequence before the resume keeps followChain from replaying the job's
            // earlier events.
            JobFactory(engine).resume(action.jobId, action.overrides).let { it.jobId to afterSeq }
        }
        is ForegroundAction.Import -> JobFactory(engine).import(action.request, "cli").let { it.jobId to 0L }
        is ForegroundAction.Convert -> JobFactory(engine).convert(action.request, "cli").let { it.jobId to 0L }
        is ForegroundAction.Compare -> JobFactory(engine).compare(action.request, "cli").let { it.jobId to 0L }
    }

    /** The newest seq durable in a run's events file. */
    internal fun lastSeqOnDisk(jobId: String): Long =
        JobLogWriter.readLastSeq(layout.run(jobId).events)

    // The local engine's report comes first, then the runtime's; when both give none the call
    // fails as not provisioned.
    override suspend fun capabilities(refresh: Boolean): CapabilityReport =
        engine?.capabilities(refresh) ?: runtime.capabilities(refresh)
            ?: throw TrainingException(FailureCodes.RUNTIME_NOT_PROVISIONED, "the training runtime reported no capabilities")

    // Both come straight from the runtime, whatever the role of this process.
    override suspend fun schemaJson(): String = runtime.specSchemaJson()

    override suspend fun exampleJson(name: String): String? = runtime.specExample(name)

    // Three layers: schema checks here, host checks on the spec, then the trainer's own validate
    // run, whose report is returned.
    override suspend fun validate(specJson: String, plan: Boolean): ValidationReport {
        // Local spec validation first; a failing spec is answered without the trainer.
        val local = SpecValidator.validate(specJson)
        // A spec that fails schema checks is answered here, before any scratch files exist.
        if (!local.ok) return local.toReport()
        // A passing validation yields an object element, so this cast holds on that path.
        val spec = local.element as JsonObject
        // Host-side checks the app runs itself.
        val appIssues = SpecHostChecks(datasetStore, registry, pathPolicy).issues(spec)
        // Scratch files for the spec, capabilities and host context; the finally block deletes all
        // three.
        val specFile = layout.scratchFile("validate-", ".json")
        val caps = layout.scratchFile("capabilities-", ".json")
        val hostFile = layout.scratchFile("host-", ".json")
        try {
            // A capabilities failure is tolerated: the run goes on without --capabilities.
            val capabilities = runCatching { capabilities(refresh = false) }.getOrNull()
            withContext(Dispatchers.IO) {
                specFile.writeText(specJson)
                if (capabilities != null) caps.writeText(trainingJson.encodeToString(CapabilityReport.serializer(), capabilities))
                // The host context, including the allowed roots, is what the trainer gets as
                // --allowed-roots.
                hostFile.writeText(hostContext().toString())
            }
            val argv = buildList {
                add("validate"); add("--spec"); add(specFile.path); add("--host-checks")
                if (plan) add("--plan")
                if (capabilities != null) { add("--capabilities"); add(caps.path) }
                add("--allowed-roots"); add(hostFile.path)
            }
            // The plan pass gets a 5 min ceiling, the static checks 60 s.
            // No exit code and no timeout means the runtime is not provisioned: the result
            // stands on local and host issues plus a `runtime_not_provisioned` warning.
            val verdict = runtime.runShort(argv, timeoutMillis = if (plan) PLAN_TIMEOUT_MILLIS else VALIDATE_TIMEOUT_MILLIS)
            // No exit code and no timeout means the runtime did not run: the answer merges local
            // and host issues with a not-provisioned warning, and ok holds only while none of them
            // is an error.
            if (verdict.exitCode == null && !verdict.timedOut) {
                val issues = local.issues + appIssues + SpecIssue(
                    path = "", code = "runtime_not_provisioned", severity = IssueSeverity.WARNING,
                    message = "the training runtime is not provisioned on this host: host checks " +
                        "ran without it; a provision job is queued when the job starts",
                    hint = "run `seldaro train setup` to provision it now")
                return local.toReport().copy(
                    ok = issues.none { it.isError }, issues = issues)
            }
            // A timeout reports the ceiling in seconds, 60 or 300, as a retryable 504.
            if (verdict.timedOut) {
                throw TrainingException(
                    code = "trainer_crashed",
                    message = "the trainer's validate did not answer within " +
                        "${(if (plan) PLAN_TIMEOUT_MILLIS else VALIDATE_TIMEOUT_MILLIS) / 1000} s",
                    retryable = true,
                    status = 504)
            }
            // A report is decoded from stdout whatever the exit code, so a non-zero exit with a
            // valid report is returned as that report.
            val decoded = trainingJson.runCatching {
                decodeFromString(ValidationReport.serializer(), verdict.stdout.trim())
            }
            // No decodable report: a 502 carrying the last non-blank stderr line, redacted and cut
            // to ERROR_EXCERPT (400) characters.
            return decoded.getOrElse {
                throw TrainingException(
                    code = "trainer_crashed",
                    message = "the trainer's validate answered exit ${verdict.exitCode} " +
                        "without a report: ${redact(verdict.stderrTail.lines().lastOrNull { it.isNotBlank() } ?: "").take(ERROR_EXCERPT)}",
                    retryable = true,
                    status = 502)
            }
        } finally {
            // Runs on every path, including the early not-provisioned return and the thrown
            // errors.
            specFile.delete(); caps.delete(); hostFile.delete()
        }
    }

    // The runtime and the current host context go with each inspect call.
    override suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport =
        datasetStore.inspect(request, runtime, hostContext())

    // A failing read of the registry's records yields an empty model list instead of failing the
    // host context.
    internal fun hostContext(): JsonObject = RuntimeJson.hostContext(
        layout, config.modelsDir, pathPolicy(),
        runCatching { registry.records.value }.getOrDefault(emptyList()),
        hostName = config.hostName, os = config.os)


    // Built from the record, the job's full event log, and the export and resolved-spec files in
    // its run directory.
    override suspend fun get(jobId: String): TrainingJobDetail {
        // An unknown job is refused before any files are read.
        val rec = requireJob(jobId)
        // The run directory is only resolved here; the reads below run on the IO dispatcher.
        val run = layout.run(jobId)
        val events = withContext(Dispatchers.IO) { reader.all(jobId) }
        // Keyed by artifact name, as artifactName builds it below.
        val verification = ArtifactPromoter.verificationByArtifact(events)
        // Model ids reported by "registered" events join the record's output ids, without repeats,
        // so an artifact can be matched to its registered model.
        val registeredIds = events
            .filter { it.str("type") == "registered" }
            .mapNotNull { it.str("model_id") }
        val allIds = (rec.outputModelIds + registeredIds).distinct()

        // Only the latest event per artifact counts; a path that resolves inside the run directory
        // is reported as that resolved path, else as logged.
        val artifacts = ArtifactPromoter.latestArtifacts(events).map { a ->
            val artifactId = artifactName(a.kind, a.variant)
            JobArtifact(
                kind = a.kind,
                variant = a.variant,
                path = run.resolveInside(a.path)?.path ?: a.path,
                sha256 = a.sha256,
                bytes = a.bytes,
                registeredModelId = registeredIdFor(a, allIds),
                verification = verification[artifactId],
            )
        }

        // spec is null when the record holds no spec JSON.
        return TrainingJobDetail(
            summary = rec.toSummary(),
            spec = rec.specJson?.let { EventReader.parse(it) },
            export = withContext(Dispatchers.IO) { ControllerFiles.readObject(run.exportJson) },
            resolved = withContext(Dispatchers.IO) { ControllerFiles.readObject(run.specResolved) },
            artifacts = artifacts,
            attempts = store.attempts(jobId).map { it.toInfo() },
        )
    }

    /** Name under which verification results are keyed for an artifact. */
    private fun artifactName(kind: String, variant: String?): String = when (kind) {
        "gguf" -> "gguf_${variant.orEmpty()}"
        "gguf_lora" -> "gguf_lora"
        else -> kind
    }

    /** First id in [allIds] ending in `__<suffix>`, where the suffix is derived from the artifact kind. */
    private fun registeredIdFor(a: ArtifactPromoter.ArtifactEvent, allIds: List<String>): String? {
        // Maps the artifact kind to the id suffix; a gguf artifact uses its variant, so variant q4
        // matches an id ending "__q4", and a gguf artifact without a variant matches none.
        val suffix = when (a.kind) {
            "merged_hf" -> "merged"
            "adapter_peft", "adapter_mlx" -> "adapter"
            "gguf" -> a.variant ?: return null
            "gguf_lora" -> "lora"
            else -> return null
        }
        // When several ids end in the suffix, the first in allIds wins, and record ids precede
        // event ids there.
        return allIds.firstOrNull { it.endsWith("__$suffix") }
    }

    // Reads the store directly, so it answers in every role.
    override suspend fun list(filter: JobFilter): List<TrainingJobSummary> {
        val rows = store.list(filter).map { it.toSummary() }
        // Keep the reactive list primed when the query is the unfiltered default.
        if (filter.state == null && filter.kind == null && filter.beforeCreatedAt == null && filter.effectiveLimit >= JOBS_LIMIT) {
            _jobs.value = rows.take(JOBS_LIMIT)
        }
        return rows
    }

    // Cold: the job check and the follow both run when the flow is collected.
    override fun events(jobId: String, afterSeq: Long): Flow<TrainerEvent> = flow {
        requireJob(jobId)
        // A negative afterSeq starts from 0.
        emitAll(reader.follow(jobId, afterSeq.coerceAtLeast(0L), hooksFor(jobId)))
    }

    // Long-poll page: waits up to waitMillis for events after afterSeq, then reports the job's
    // state at the end of the wait.
    override suspend fun eventsPage(
        jobId: String,
        afterSeq: Long,
        waitMillis: Long,
        max: Int,
    ): EventsPage {
        // Checked before waiting, so an unknown job fails at once.
        requireJob(jobId)
        val after = afterSeq.coerceAtLeast(0L)
        val events = withContext(Dispatchers.IO) {
            // Only a local engine offers append notifications; without one the page waits without
            // them.
            val live = engine?.log
            val notifier = live?.seqFlow(jobId)
            reader.awaitPage(
                jobId = jobId,
                afterSeq = after,
                max = max.coerceIn(1, MAX_PAGE),
                waitMillis = waitMillis.coerceIn(0L, MAX_WAIT_MILLIS),
                appended = notifier,
            )
        }
        // Read again after the wait so state and settled match the events just returned.
        val job = requireJob(jobId)
        // An empty page returns the input cursor, so a caller polling with nextAfter never moves
        // backwards.
        val lastSeq = events.lastOrNull()?.let { EventReader.seqOf(it) } ?: after
        return EventsPage(events = events, nextAfter = lastSeq, state = job.state, settled = job.settled)
    }

    // observeJob drives the snapshots into this channel flow.
    override fun observe(jobId: String): Flow<JobSnapshot> = channelFlow {
        observeJob(this@DesktopTrainingController, jobId)
    }

    // maxPoints is held to 1..2000 before downsampling; baselineEvalLoss comes from the job
    // record.
    override suspend fun metrics(jobId: String, afterStep: Long, maxPoints: Int): MetricSeries {
        val job = requireJob(jobId)
        val rows = store.metrics(jobId, afterStep)
        val points = rows.map { row -> row.toPoint() }
        return MetricSeries(jobId, downsample(points, maxPoints.coerceIn(1, MAX_METRIC_POINTS)), job.baselineEvalLoss)
    }

    // The read runs on the IO dispatcher after the job check.
    override suspend fun logs(jobId: String, tail: Int): String {
        requireJob(jobId)
        return withContext(Dispatchers.IO) { logReader.logs(jobId, tail) }
    }

    override suspend fun datasets(): List<DatasetInfo> = datasetStore.list()

    override suspend fun feedback(modelId: String): List<ModelTestSample> = feedbackStore.samples(modelId)

    // Each job command passes a remedy for when no owner runs, the remote call, and the local
    // call; the job id comes back in the StartResult.
    override suspend fun start(specJson: String, idempotencyKey: String?, submittedBy: String): StartResult =
        jobCreating(
            "use `seldaro train run <spec>` (it runs the job in the foreground), start the app, or run `seldaro serve`",
            { it.start(specJson, idempotencyKey, submittedBy) },
            { startLocal(it, specJson, idempotencyKey, submittedBy) },
        )

    // Resuming creates a job, so it takes the same route as start.
    override suspend fun resume(jobId: String, overrides: ResumeOverrides?): StartResult =
        jobCreating(
            "use `seldaro train run --resume $jobId`, start the app, or run `seldaro serve`",
            { it.resume(jobId, overrides) },
            { JobFactory(it).resume(jobId, overrides) },
        )

    // Runs under the job-creating rules although it returns a JobState rather than a StartResult.
    override suspend fun retryRegistration(jobId: String): JobState =
        jobCreating(
            "start the app or run `seldaro serve`, then retry the registration",
            { it.retryRegistration(jobId) },
            { retryRegistrationJobEngine(it, jobId) },
        )

    override suspend fun retryExport(jobId: String): StartResult =
        jobCreating(
            "start the app or run `seldaro serve`, then retry the export",
            { it.retryExport(jobId) },
            { retryExportJobEngine(it, jobId) },
        )

    // The local provision is recorded as requested by "api", while execute records the same action
    // as "cli".
    override suspend fun setupRuntime(profile: String?, buildLlamaCpp: Boolean): StartResult =
        jobCreating(
            "use `seldaro train setup` (it provisions in the foreground), start the app, or run `seldaro serve`",
            { it.setupRuntime(profile, buildLlamaCpp) },
            { JobFactory(it).provision(profile, buildLlamaCpp, "api") },
        )

    override suspend fun importModel(request: ModelImportRequest): StartResult =
        jobCreating(
            "use `seldaro model import` (it imports in the foreground), start the app, or run `seldaro serve`",
            { it.importModel(request) },
            { JobFactory(it).import(request, "api") },
        )

    // The remedy names the model id from the request.
    override suspend fun convertModel(request: ConvertModelRequest): StartResult =
        jobCreating(
            "use `seldaro model convert ${request.modelId}`, start the app, or run `seldaro serve`",
            { remote -> remote.convertModel(request) },
            { engine -> convertModelLocal(engine, request) },
        )

    override suspend fun compare(request: CompareRequest): StartResult =
        jobCreating(
            "use `seldaro model compare ${request.model}`, start the app, or run `seldaro serve`",
            { remote -> remote.compare(request) },
            { engine -> compareLocal(engine, request) },
        )

    // A cancel must reach the job whatever owns the host, so it goes through routed() and may
    // claim a foreground owner itself.
    override suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String) =
        routed { route ->
            when (route) {
                is Route.Local -> cancelLocal(route.engine, jobId, mode, requestedBy)
                is Route.Forward -> route.remote.cancel(jobId, mode, requestedBy)
                // Another process owns the engine: leave a stop file for it unless the
                // job is already settled or finalizing.
                is Route.ForegroundElsewhere -> {
                    // The owner elsewhere cannot be called, so a stop file is left for it; the
                    // state returned is the one before the stop took effect.
                    val live = requireJob(jobId)
                    if (!live.settled && live.state != JobState.FINALIZING) {
                        writeStopFile(jobId, mode, requestedBy)
                    }
                    live.state
                }
                // No engine anywhere: a settled job is returned as is, otherwise the
                // cancel runs under a foreground owner taken in this process.
                Route.NoOwner -> {
                    // Settled jobs need no owner; others are cancelled under a short foreground
                    // claim for "train cancel".
                    val live = requireJob(jobId)
                    if (live.settled) live.state
                    else withForegroundOwner("train cancel") {
                        cancelLocal(it, jobId, mode, requestedBy)
                    }
                }
            }
        }.also { markDirty() }

    // Settled or FINALIZING jobs come back unchanged without asking the engine; other states are
    // passed to engine.cancel.
    suspend fun cancelLocal(
        engine: JobEngine,
        jobId: String,
        mode: StopMode,
        requestedBy: String,
    ): JobState {
        val live = requireJob(jobId)
        if (live.settled || live.state == JobState.FINALIZING) return live.state
        return engine.cancel(jobId, mode, requestedBy)
    }

    // Leaves a stop request in the job's run directory for the process that runs its engine.
    private suspend fun writeStopFile(
        jobId: String,
        mode: StopMode,
        requestedBy: String,
    ) {
        // The run directory is created first, since the job may not have one yet.
        val run = layout.run(jobId)
        withContext(Dispatchers.IO) {
            run.dir.mkdirs()
            // Calls the overload taking the run, on the IO dispatcher.
            writeStopFile(run, mode, requestedBy)
        }
    }

    // Deletion refuses any foreground owner and otherwise follows the same routing as cancel.
    override suspend fun delete(jobId: String) = routed { route ->
        when (route) {
            is Route.Local -> {
                // A foreground session runs only its own job, so it deletes nothing.
                if (route.foreground) throw ownerElsewhere(foregroundSelf())
                JobFactory(route.engine).delete(jobId)
            }
            is Route.Forward -> route.remote.delete(jobId)
            is Route.ForegroundElsewhere -> throw ownerElsewhere(route.owner)
            // Engine off: the job must exist, then it is deleted under a foreground
            // owner taken in this process.
            Route.NoOwner -> {
                // The job must exist before a foreground owner is claimed for the delete.
                requireJob(jobId)
                withForegroundOwner("train delete") { JobFactory(it).delete(jobId) }
            }
        }
    }.also { markDirty() }

    // Runs locally whenever no remote owner can take it, including under a foreground session.
    override suspend fun removeModel(modelId: String): RemoveOutcome = jobless(
        { it.removeModel(modelId) },
        { ModelRemoval(registry, store, inferenceRouter, layout).remove(modelId) },
    )

    // ── Datasets ─────────────────────────────────────────────────

    override suspend fun addDatasetFromPath(hostPath: String, formatHint: String?): DatasetInfo = jobless(
        { it.addDatasetFromPath(hostPath, formatHint) },
        { datasetStore.addFromPath(hostPath, formatHint) },
    )

    // The byte flow is handed on whole to either the remote owner or the local dataset store.
    override suspend fun putDataset(
        name: String,
        bytes: Flow<ByteArray>,
        declaredSha256: String?,
        declaredLength: Long,
    ): DatasetInfo = jobless(
        { it.putDataset(name, bytes, declaredSha256, declaredLength) },
        { datasetStore.put(name, bytes, declaredSha256, declaredLength) },
    )

    // Composition never needs the engine, so it runs locally unless a remote owner takes it.
    override suspend fun composeDataset(request: ComposeDatasetRequest): DatasetInfo = jobless(
        { remote -> remote.composeDataset(request) },
        { datasetStore.compose(request) },
    )

    // Feedback goes to the remote owner when there is one, else through recordFeedbackLocal.
    override suspend fun recordFeedback(sample: ModelTestSample): Long = jobless(
        { it.recordFeedback(sample) },
        { recordFeedbackLocal(sample) },
    )


    // ── Job internals ────────────────────────────────────────────

    internal suspend fun requireJob(jobId: String): TrainingJobRecord =
        store.get(jobId)
            ?: throw TrainingException("job_not_found", "no job $jobId on this host", status = 404)

    // Captured once so both checks below see the same engine and session.
    internal fun hooksFor(jobId: String): EventReader.FollowHooks {
        val e = engine
        val fg = foreground
        // Engine of this process's foreground session: hooks tied to that session.
        if (fg != null && e === fg.engine) return foregroundHooks(fg, jobId)
        // A long-lived local engine never dies while being followed here, so ownerAlive is null
        // and appends wake the reader.
        return if (e != null) {
            EventReader.FollowHooks(
                isSettled = { settled(jobId) },
                ownerAlive = null,
                appended = e.log.seqFlow(jobId),
            )
        } else {
            // No engine here: liveness comes from the lease probe, cached for a second.
            EventReader.FollowHooks(
                isSettled = { settled(jobId) },
                ownerAlive = { ownerAlive() },
            )
        }
    }

    /** Hooks backed by the engine of the foreground session. */
    private fun foregroundHooks(session: ForegroundSession, jobId: String) =
        EventReader.FollowHooks(
            isSettled = { settled(jobId) },
            ownerAlive = {
                if (foreground !== session) {
                    // Once the session has ended, or another has replaced it, the owner counts as
                    // gone.
                    false
                } else {
                    // The owner counts as alive unless the job was interrupted.
                    store.get(jobId)?.state != JobState.INTERRUPTED
                }
            },
            appended = session.engine.log.seqFlow(jobId),
        )

    /** True when the job has settled or no longer exists in the store. */
    private suspend fun settled(jobId: String): Boolean = store.get(jobId)?.settled ?: true

    /** Whether the owner lease is currently held, cached for one second. */
    private suspend fun ownerAlive(): Boolean {
        // Monotonic time, so a wall-clock change cannot stretch or cut the cache window.
        val now = config.clock.monotonicMillis()
        // Within OWNER_PROBE_MILLIS the cached answer is reused: probed at 5000 ms, a call at 5600
        // ms returns it, one at 6000 ms reads the lease again.
        ownerProbe?.let { (at, alive) -> if (now - at < OWNER_PROBE_MILLIS) return alive }
        // Alive means the lease has a current holder, whichever kind.
        val alive = withContext(Dispatchers.IO) { ownerLease.current() } != null
        ownerProbe = now to alive
        return alive
    }

    /** Mark the job list stale and signal the refresh channel. */
    internal fun markDirty() {
        // Set before the signal so the woken loop sees the flag.
        jobsDirty = true
        // trySend never suspends, and on a conflated channel a pending signal absorbs any further
        // ones.
        refresh.trySend(Unit)
    }

    private suspend fun refreshJobs() {
        // Same shape as the unfiltered list(): the first JOBS_LIMIT rows of the store's default
        // order.
        _jobs.value = store.list(JobFilter(limit = JOBS_LIMIT)).map { it.toSummary() }
    }

    /** Follow a foreground run's events from [start] using the session's hooks. */
    private fun runForegroundFollow(session: ForegroundSession, id: String, start: Long) =
        reader.follow(id, start, foregroundHooks(session, id))
  // Limits and timeouts used by the routing, paging, metrics and validate paths above.
  companion object {
        private const val TAG = "TrainingController"

        // Total routing tries, counting the first.
        private const val ROUTE_ATTEMPTS = 3

        // Size of the reactive job list.
        private const val JOBS_LIMIT = 200

        // Upper bound for an eventsPage max.
        private const val MAX_PAGE = 1000

        /** Upper bound for a blocking wait. */
        private const val MAX_WAIT_MILLIS = 25_000L

        // Upper bound for the metric points one call returns after downsampling.
        private const val MAX_METRIC_POINTS = 2000

        // How long an owner-liveness probe is reused.
        private const val OWNER_PROBE_MILLIS = 1_000L

        private const val STOP_POLL_MILLIS = 100L

        // Added to the checkpoint stop grace to bound how long a cancelled foreground command
        // waits for its jobs.
        private const val FOREGROUND_KILL_MARGIN_MILLIS = 15_000L

        // Ceiling for a validate run without --plan.
        private const val VALIDATE_TIMEOUT_MILLIS = 60_000L

        // Ceiling for a validate run with --plan.
        private const val PLAN_TIMEOUT_MILLIS = 300_000L

        // Characters of the trainer's stderr line kept in an error message.
        private const val ERROR_EXCERPT = 400

        /** States a job can still be cancelled from. */
        private val CANCELLABLE = setOf(JobState.QUEUED, JobState.STARTING, JobState.RUNNING)

        /** States of a job that is still in progress. */
        internal val MOVING = setOf(
            JobState.QUEUED, JobState.STARTING, JobState.RUNNING,
            JobState.STOPPING, JobState.FINALIZING,
        )
        /**
         * Reduces the series to roughly maxPoints by keeping the lowest- and highest-step
         * point of each equal-width bucket, plus the last point.
         */
        public fun downsample(points: List<MetricPoint>, maxPoints: Int): List<MetricPoint> {
            // A series within the budget is returned unchanged.
            if (points.size <= maxPoints) return points
            // The width of each of maxPoints / 2 buckets, in points. Example: 10 points, maxPoints
            // 4 gives 2 buckets of 5.0, so points 0..4 and 5..9. With maxPoints 1 there are no
            // buckets and only the last point is kept.
            val bucket = points.size.toDouble() / (maxPoints / 2).toDouble()
            return buildList {
                var start = 0
                val buckets = maxPoints / 2
                for (b in 0 until buckets) {
                    // Bucket ends are rounded up and capped at the list size, so the last bucket
                    // reaches the end of the series.
                    val end = kotlin.math.min(points.size, kotlin.math.ceil((b + 1) * bucket).toInt())
                    // Stops once the rounding has left no points.
                    if (start >= end) break
                    val chunk = points.subList(start, end)
                    chunk.minByOrNull { it.step }?.let { add(it) }
                    // The highest-step point is added only when it is not the same object as the
                    // lowest, so a bucket of one point, or of equal steps, adds one.
                    chunk.maxByOrNull { it.step }?.let { if (it !== chunk.minByOrNull { c -> c.step }) add(it) }
                    start = end
                }
                // The final point is appended unless it was the last one added, so the result
                // holds at most 2 * (maxPoints / 2) + 1 points.
                points.lastOrNull()?.let { if (isEmpty() || last() !== it) add(it) }
            }
        }
        // Reads may fall under the app home and writes under the training root.
        fun defaultPathPolicy(config: DesktopTrainingConfig): PathPolicy =
            PathPolicy.forHost(
                userRoots = config.appHome.path,
                writeRoot = config.trainingRoot.path,
            )

        private fun stride(points: List<MetricPoint>, budget: Int): List<MetricPoint> {
            if (budget <= 0) return emptyList()
            if (points.size <= budget) return points
            if (budget == 1) return listOf(points.last())
            val step = (points.size - 1).toDouble() / (budget - 1)
            val picks = (0 until budget).map { i -> points[(i * step).toInt().coerceAtMost(points.size - 1)] }
            return picks.distinct()
        }
  }
}
