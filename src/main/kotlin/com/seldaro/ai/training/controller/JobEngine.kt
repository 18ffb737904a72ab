package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.SleepInhibition
import com.seldaro.ai.runtime.SuspendDetector
import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.CanonicalEvents
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.DoneStatus
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobPhases
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.JobStateMachine
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.Transition
import com.seldaro.ai.training.TransitionEffect
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.PidRegistry
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


/**
 * Orchestrates the lifecycle of spawned training processes.
 *
 * Transitions on one job are serialized through its per-job lock via [signal] and [signalIf].
 */
@StabilityInferred(parameters = 0)
class JobEngine(
    val deps: EngineDeps,
    parentScope: CoroutineScope,
    /** Whether this engine runs for the whole app session. */
    val longLived: Boolean = false,
    /** If non-null, this engine only dispatches jobs whose id is in the set; null dispatches every runnable job. */
    private val dispatchOnly: MutableSet<String>? = null,
) {
  /**
   * The SupervisorJob is parented to the caller's Job, so cancelling the parent scope cancels
   * every engine coroutine, while one failing child leaves its siblings running. IO suits blocking
   * process and file work.
   */
  val scope: CoroutineScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + Dispatchers.IO)
  val log: CanonicalEventLog = CanonicalEventLog(deps.layout, deps.clock::nowMillis)
  val pids: PidRegistry = PidRegistry(deps.layout.pidsDir)
  val queue: JobQueue = JobQueue()
  val reader: EventReader = EventReader(deps.layout, pollMillis = deps.timings.followPollMillis)
  private val admission = AdmissionPolicy(
        deps.runtime,
        deps.layout.root,
        deps.gpuLease,
        deps.memory,
        deps.inferenceRouter,
    )
  private val promoter = ArtifactPromoter(this)

  /** Per-job serialization: every transition on one job goes through its lock. */
  private val locks = ConcurrentHashMap<String, Mutex>()

  /** Live process supervisors by job id. */
  private val supervisors = ConcurrentHashMap<String, JobSupervisor>()

  /** The runner loop Job per owned job — never stored in the job record. */
  private val ownerRuns = ConcurrentHashMap<String, Job>()

  /** Kind of each currently-running job. */
  private val activeKinds = ConcurrentHashMap<String, JobKind>()

  /** Single-flight finalizer claims: job id -> the running finalize Job. */
  private val finalizers = ConcurrentHashMap<String, Job>()

  /** An admitted-but-not-yet-launched admission per job. */
  private val pendingAdmit = ConcurrentHashMap<String, AdmissionDecision.Admit>()

  /** Additional capacity held for a job outside `pendingAdmit`. */
  private val holds = ConcurrentHashMap<String, HoldState>()

  /** Who asked a job to stop, by job id. */
  private val stopRequesters = ConcurrentHashMap<String, String>()

  /** Per-job peak RSS of each launch's admitted command. */
  private val admittedPeaks = ConcurrentHashMap<String, Long>()
  private val lastRss = ConcurrentHashMap<String, Long>()

  /** Per-job highest-step peak RSS for the currently-running launch. */
  private val lastStepPeak = ConcurrentHashMap<String, Long>()

  /** Batched wake signal: many change signals coalesce into one recompute pass. */
  internal val wake = Channel<Unit>(Channel.CONFLATED)

  /** Change feed: emits the id of each changed job. */
  private val _changes = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1024)
  val changes: SharedFlow<String> = _changes.asSharedFlow()
  private val capabilityMutex = Mutex()
  private var capabilityCache: Pair<Long, CapabilityReport>? = null

  private var dispatcher: Job? = null
  private var suspendTicker: Job? = null

  /** Drain mode. */
  @Volatile var draining: Boolean = false
    private set

  /** Set when this engine gave up on a stuck child. */
  @Volatile var abandoned: Boolean = false
    private set

  /** Set by the owning host's orphan recovery. */
  @Volatile var recovering: Boolean = false

  private val suspendLock = Any()
  /**
   * timings is a getter over deps with no backing field, so reading it here, before its
   * declaration, already gives the injected values.
   */
  private val suspendDetector = SuspendDetector(deps.clock::nowMillis, timings.suspendTickMillis, timings.suspendThresholdMillis) { millis -> this@JobEngine.onHostSuspended(millis) }

  val store: TrainingJobStore get() = deps.store

  val timings: TrainingTimings get() = deps.timings

  val os: DesktopOs get() = deps.os

  val layout: TrainingLayout get() = deps.layout

  /** Current time from the injected clock. */
  fun nowMillis(): Long = deps.clock.nowMillis()

  /** Emit a change signal for [jobId]. */
  fun notifyChanged(jobId: String) { _changes.tryEmit(jobId) }

  /** Request one recompute pass (conflated — many signals, one pass). */
  fun wakeDispatcher() { wake.trySend(Unit) }

  /**
   * computeIfAbsent is atomic, so racing callers for one id always share a single Mutex.
   */
  private fun lockFor(jobId: String): Mutex = locks.computeIfAbsent(jobId) { Mutex() }

  /** Apply [signal] to the job under its per-job lock. */
  suspend fun signal(jobId: String, signal: JobSignal): Transition? = lockFor(jobId).withLock { applyLocked(jobId, signal) }

  /**
   * Apply [signal] under the per-job lock only if the job exists and its current state
   * passes [whenState]. Returns null when the job is missing or the guard rejected.
   */
  suspend fun signalIf(jobId: String, signal: JobSignal, whenState: (JobState) -> Boolean): Transition? = lockFor(jobId).withLock {
      // The lookup, the guard and the apply all run under one lock, so the state the guard saw
      // cannot change before the transition.
      val current = store.get(jobId) ?: return@withLock null
      if (!whenState(current.state)) return@withLock null
      applyLocked(jobId, signal)
  }


    private suspend fun applyLocked(jobId: String, signal: JobSignal): Transition {
        // An abandoned engine applies no more transitions.
        if (abandoned) {
            return Transition.Illegal("the owner is gone")
        }
        var result: Transition? = null
        val now = nowMillis()
        val updated = store.update(jobId) { current ->
            // Only an Ok transition changes the record; an illegal one gives back the current
            // record unchanged.
            val (next, transition) = JobStateMachine.apply(current, signal, now, longLived)
            result = transition
            next
        } ?: throw TrainingException("job_not_found", "no job $jobId on this host", status = 404)
        // If the update block never ran, result is still null; this is treated as an illegal
        // transition instead of failing the cast.
        when (val t = result ?: Transition.Illegal("no transition computed")) {
            is Transition.Illegal -> {
                Logger.w("JobEngine", "job $jobId: ${t.reason}")
                // Settled jobs take no more events, so the warning is only logged for them.
                if (!updated.settled) {
                    appendOwner(
                        jobId, updated.attempt, "warning",
                        CanonicalEvents.warning("internal_illegal_transition", t.reason),
                    )
                }
                return t
            }
            is Transition.Ok -> perform(updated, t)
        }
        // Mirror the event log's last sequence number into the stored record.
        val durable = log.lastSeq(jobId)
        if (durable != updated.lastSeq) {
            // The check runs again inside the update, so lastSeq only moves forward and is never
            // lowered by a concurrent writer.
            store.update(jobId) { current -> if (durable > current.lastSeq) current.copy(lastSeq = durable) else current }
        }
        notifyChanged(jobId)
        // The dispatcher is woken when a job becomes queued or is no longer active or queued.
        if (result.let { it is Transition.Ok && it.to == JobState.QUEUED } || !updated.state.isActiveOrQueued()) {
            wakeDispatcher()
        }
        // An unparked interruption is settled in the background so it gets its
        // auto-resume decision; parked jobs are left alone.
        val schedulesRetry = result.let { it is Transition.Ok && it.parkedReason == null }
        // Background settling runs only on a long-lived engine that is not draining, recovering or
        // abandoned.
        if (longLived && !draining && !recovering && !abandoned &&
            result.let { it is Transition.Ok && it.to == JobState.INTERRUPTED } && schedulesRetry
        ) {
            scope.launch { settleInterrupted(jobId, true, true) }
        }
        // Only an Ok transition reaches this point, because the Illegal branch returns early, so
        // result is non-null here.
        return result!!
    }

    /**
     * Settle an unparked `Interrupted` job: honour a pending stop request, or decide whether
     * it auto-resumes, optionally announcing the interruption and applying the decision.
     */
    suspend fun settleInterrupted(jobId: String, announce: Boolean, act: Boolean): JobSignal? {
        val record = store.get(jobId) ?: return null
        // A job that has left Interrupted or is parked yields null, so repeated calls are no-ops.
        if (record.state != JobState.INTERRUPTED || record.parkedReason != null) return null

        val run = layout.run(jobId)
        if (act && userStopRequested(run)) {
            honourStopRequest(record)
            return JobSignal.Cancel()
        }

        val retrying = AutoResumeDecider(this).decide(record)
        if (announce) {
            appendOwner(jobId, record.attempt, "interrupted", buildJsonObject {
                // With no failure code, the reason defaults to supervisor_lost.
                put("reason", record.failureCode ?: "supervisor_lost")
                record.checkpointPath?.let { put("checkpoint", it) }
                put("will_auto_resume", retrying is JobSignal.AutoResume)
            })
        }
        // When not acting, or on a short-lived engine, the decision is returned without being
        // applied.
        if (act && longLived) {
            // signalIf re-checks the state before applying the decision, so only a record
            // that is still Interrupted moves.
            return when (signalIf(jobId, retrying) { state -> state == JobState.INTERRUPTED }) {
                is Transition.Ok -> retrying
                else -> null
            }
        }
        return retrying
    }

    /** Honour pending stop requests for queued and interrupted jobs. */
    private suspend fun honourStopRequests() {
        // Each pass looks at no more than 200 queued and 200 interrupted jobs.
        val candidates = store.list(JobFilter(JobState.QUEUED, limit = 200)) +
            store.list(JobFilter(JobState.INTERRUPTED, limit = 200))
        for (record in candidates) {
            if (userStopRequested(layout.run(record.id))) {
                honourStopRequest(record)
            }
        }
    }

    // --- event plumbing -----------------------------------------------------

    /**
     * Append an owner event. Once the engine has been abandoned nothing is
     * written and null is returned.
     */
    fun appendOwner(jobId: String, attempt: Int, type: String, payload: JsonObject): JsonObject? {
        if (abandoned) return null
        return log.appendOwner(jobId, attempt, type, payload)
    }

    suspend fun ownerWarning(jobId: String, attempt: Int, code: String, message: String) {
        // The warning is always logged, even when the event file will not receive it.
        Logger.w("JobEngine", "job $jobId: $code: $message")
        // A settled job takes no further warnings in its event file.
        val current = store.get(jobId)
        if (current != null && current.settled) return
        appendOwner(jobId, attempt, "warning", CanonicalEvents.warning(code, message))
    }

    // --- ids ----------------------------------------------------------------

    suspend fun newJobId(): String {
        // Allows up to 16 tries. An id is free only if it has no record and no run dir on disk.
        repeat(16) {
            val id = JobIds.generate(nowMillis(), deps.jobIdRandom)
            if (store.get(id) == null && !layout.run(id).dir.exists()) return id
        }
        throw TrainingException("internal_illegal_transition", "could not allocate a job id")
    }

    // --- stop ---------------------------------------------------------------

    /**
     * Turn the run dir's stop file into a cancel signal. The requester is
     * remembered up front and forgotten again when no transition happened.
     */
    private suspend fun honourStopRequest(record: TrainingJobRecord) {
        val run = layout.run(record.id)
        val request = ControllerFiles.readObject(run.stopFile)
        // A missing stop file or an unknown mode falls back to a checkpoint stop.
        val mode = StopMode.fromWire(request?.str("mode")) ?: StopMode.CHECKPOINT
        // A stop file without a requested_by field is attributed to "control_file".
        stopRequesters[record.id] = request?.str("requested_by") ?: "control_file"
        // The predicate reads the stop file again when the signal is applied, so the cancel only
        // goes ahead if the job is still queued, active or interrupted and the file still gives
        // the user reason.
        val t = signalIf(record.id, JobSignal.Cancel(mode)) { state ->
            (state.isActiveOrQueued() || isInterrupted(state)) && userStopRequested(run)
        }
        if (t == null) stopRequesters.remove(record.id)
    }

    private fun userStopRequested(run: RunDirLayout): Boolean =
        ControllerFiles.readObject(run.stopFile)?.str("reason") == StopReason.USER.wire

    private fun JobState.isActiveOrQueued() = this == JobState.QUEUED ||
        this == JobState.STARTING || this == JobState.RUNNING ||
        this == JobState.STOPPING || this == JobState.FINALIZING

    // --- effects ------------------------------------------------------------

    private suspend fun perform(record: TrainingJobRecord, ok: Transition.Ok) =
        ok.effects.forEach { effect ->
            when (effect) {
                is TransitionEffect.EmitState -> CanonicalEvents.payloadFor(effect)?.let { (t, p) ->
                    appendOwner(record.id, ok.attempt, t, p)
                }
                is TransitionEffect.EmitQueued -> {
                    // Only the first 200 queued jobs are listed, and any negative position is
                    // reported as 0.
                    val position = queue.position(
                        store.list(JobFilter(state = JobState.QUEUED, limit = 200)),
                        record.id,
                    ).coerceAtLeast(0)
                    appendOwner(record.id, ok.attempt, "queued",
                        OwnerEvents.queued(position, effect.reason))
                }
                is TransitionEffect.EmitEnd,
                is TransitionEffect.EmitReopened,
                is TransitionEffect.EmitWarning -> {
                    CanonicalEvents.payloadFor(effect)?.let { (t, p) ->
                        appendOwner(record.id, ok.attempt, t, p)
                    }
                }
                TransitionEffect.Spawn -> launchAttempt(record)
                is TransitionEffect.RequestStop -> requestStop(record, effect)
                // Does nothing when no supervisor is registered. The kill runs in its own
                // coroutine, so the remaining effects do not wait for it.
                TransitionEffect.TreeKill -> supervisors[record.id]?.let { scope.launch { it.treeKill() } }
                TransitionEffect.Register -> launchFinalize(record.id)
                // Pruning runs in the background, after this effect list has been handled.
                TransitionEffect.PruneAfterSuccess -> scope.launch { prune(record) }
                is TransitionEffect.ScheduleAttempt -> schedule(record, effect)
                TransitionEffect.PurgeRunDir -> purge(record)
                // This effect needs no action from the engine.
                TransitionEffect.WriteJobInput -> Unit
            }
        }


  /** Insert a built record and append our admission warnings. */
  internal suspend fun submit(
    record: TrainingJobRecord,
    warnings: List<AdmissionWarning> = emptyList(),
    writeInputs: (RunDirLayout) -> Unit,
  ): TrainingJobRecord = lockFor(record.id).withLock {
    val ok = JobStateMachine.submit(record.kind)
    val run = layout.run(record.id)
    // Input files are written off the caller's thread.
    withContext(Dispatchers.IO) { writeInputs(run) }
    // Status, phase and attempt come from the state-machine transition, not from the caller's
    // record.
    val row = record.copy(state = ok.to, phase = ok.phase, attempt = ok.attempt)
    store.insert(row)
    dispatchOnly?.add(row.id)
    perform(row, ok)
    for (w in warnings) {
      appendOwner(row.id, row.attempt, "warning", CanonicalEvents.warning(w.code, w.message))
    }
    // Read after the warnings are appended, so the stored lastSeq includes them.
    val seq = log.lastSeq(row.id)
    store.update(row.id) { it.copy(lastSeq = seq) }
    notifyChanged(row.id)
    wakeDispatcher()
    row
  }

  /** Allow the dispatcher to dispatch the given job. */
  public fun allowDispatch(jobId: String) {
    dispatchOnly?.add(jobId)
  }

  /** Start the dispatcher + suspend ticker loops. Idempotent. */
  public fun startDispatcher() {
    if (dispatcher != null) return
    dispatcher = scope.launch {
      while (isActive) {
        val tick = timings.dispatchTickMillis
        // Waits at most one tick, so stop requests and dispatch run at least once per
        // dispatchTickMillis. The tick is re-read every pass.
        withTimeoutOrNull(tick) {
          startDispatcherTick()
        }
        if (!draining && !abandoned) {
          try {
            honourStopRequests()
            dispatchOnce()
          } catch (e: Throwable) {
            // Cancellation is rethrown so the loop stops when the scope is cancelled; any other
            // error is logged and the loop continues with the next tick.
            if (e is CancellationException) throw e
            Logger.e(TAG, "dispatch failed", e)
          }
        }
      }
    }
    suspendTicker = scope.launch {
      // Resets the baseline so the first check measures from when the loop starts.
      synchronized(suspendLock) { suspendDetector.reset() }
      while (isActive) {
        delay(timings.suspendTickMillis)
        checkSuspend()
      }
    }
  }

    /** Waits for the next wake signal; the dispatcher bounds the wait by one tick. */
    private suspend fun startDispatcherTick() {
        wake.receive()
    }

    /** Samples the suspend detector under the suspend lock. */
    fun checkSuspend() {
        synchronized(suspendLock) { suspendDetector.check() }
    }

    /**
     * Periodic loop hook: scan `QUEUED` jobs, run admission, dispatch admitted
     * jobs through the signal -> transition mapping.
     *
     * For each `QUEUED` job:
     *  1. Build an [AdmissionInput]; train and export jobs also read a capability report.
     *  2. Admission decides whether the job is admitted, held or refused.
     *  3. Admitted jobs are dequeued with [JobSignal.Dequeue]; refused jobs get
     *     [JobSignal.AdmissionFailed].
     */
    suspend fun dispatchOnce() {
        // At most 200 queued jobs are read per pass, and the dispatchOnly filter runs after that
        // limit, so listed ids outside those 200 wait for a later pass.
        val queued = store.list(JobFilter(state = JobState.QUEUED, limit = 200))
            .filter { dispatchOnly == null || it.id in dispatchOnly }
        if (queued.isEmpty()) return

        // Snapshot of running job kinds, keyed by job id, for the queue's candidate choice.
        val activeList = activeKinds.values.toList()
        val candidates = queue.candidates(queued, activeList)
        for (r in candidates) {
            // Re-read each candidate because its state may have changed since the list; a missing
            // or no-longer-QUEUED job is skipped.
            val job = store.get(r.id) ?: continue
            if (job.state != JobState.QUEUED) continue
            val input = admissionInput(job)
            val runtimeReport: CapabilityReport? = if (job.kind == JobKind.TRAIN || job.kind == JobKind.EXPORT) {
                // Cancellation is rethrown so stopping the dispatching coroutine ends the loop
                // instead of turning into a hold.
                try { capabilities() } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    hold(job, AdmissionDecision.Hold(phase = "awaiting_runtime", reason = "capability report unavailable: ${e.message}", notifyUser = true))
                    // A hold here skips admission for this job; other jobs in the pass still run.
                    continue
                }
            } else null
            val decision = admission.atDequeue(input, runtimeReport)
            when (decision) {
                is AdmissionDecision.Admit -> {
                    holds.remove(job.id)
                    for (w in decision.warnings) {
                        ownerWarning(job.id, job.attempt, w.code, w.message)
                    }
                    // Bookkeeping is recorded before the signal so it is in place when the
                    // transition runs; a non-Ok transition rolls both entries back.
                    pendingAdmit[job.id] = decision
                    activeKinds[job.id] = job.kind
                    // Dequeue the job; undo the bookkeeping when the transition is refused.
                    val t = signal(job.id, JobSignal.Dequeue)
                    if (t !is Transition.Ok) {
                        pendingAdmit.remove(job.id)
                        activeKinds.remove(job.id)
                    }
                }
                is AdmissionDecision.Hold -> hold(job, decision)
                is AdmissionDecision.Refuse -> {
                    holds.remove(job.id)
                    // Hard refusal: fail the job via the `AdmissionFailed` signal.
                    signal(job.id, JobSignal.AdmissionFailed(decision.code, decision.message))
                }
            }
        }
    }

    // ── admission hold + capacity provisioning ───────────────────────────────────

    private suspend fun hold(record: TrainingJobRecord, decision: AdmissionDecision.Hold) {
        val now = nowMillis()
        val previous = holds[record.id]
        // Keep the original `since` while the phase stays the same, so the awaiting_memory window
        // counts from the first hold; a phase change restarts the clock.
        val state =
            if (previous != null && previous.phase == decision.phase) previous.copy(reason = decision.reason)
            else HoldState(decision.phase, decision.reason, now)
        holds[record.id] = state
        if (record.phase != decision.phase) signal(record.id, JobSignal.Phase(decision.phase))
        // Log only when the reason changes, so repeated holds with the same reason add no log
        // lines. Warnings below are sent on every call.
        if (previous?.reason != decision.reason) {
            appendOwner(
                record.id, record.attempt, "log",
                buildJsonObject {
                    put("level", "info")
                    put("message", decision.reason)
                },
            )
        }
        decision.warnings.forEach { ownerWarning(record.id, record.attempt, it.code, it.message) }

        // Held in awaiting_memory past the configured window: fail the admission.
        if (decision.phase == "awaiting_memory" && now - state.since >= timings.awaitingMemoryMaxMillis) {
            // Drop the hold before failing, so a later hold on this job starts a fresh window.
            holds.remove(record.id)
            signal(
                record.id,
                JobSignal.AdmissionFailed(
                    "insufficient_memory",
                    "held in awaiting_memory for ${(now - state.since) / 60_000} min: ${decision.reason}",
                ),
            )
            return
        }
        // One provision job when the hold begins; a failed one is not started again every tick.
        if (decision.notifyUser && previous?.phase != decision.phase) ensureProvisionJob()
    }

    /**
     * When a job is parked waiting on capacity, make sure a provisioning job exists.
     * If an unsettled provision job is already present, it is allowed to dispatch
     * instead of creating another one.
     */
    private suspend fun ensureProvisionJob() {
        // Only the first 200 listed provision jobs are checked for one still unsettled.
        val inFlight = store.list(JobFilter(kind = JobKind.PROVISION, limit = 200)).firstOrNull { !it.settled }
        if (inFlight != null) {
            allowDispatch(inFlight.id)
            return
        }
        JobFactory(this).provision(null, false, "owner")
    }

    suspend fun capabilities(refresh: Boolean = false): CapabilityReport =
        capabilityMutex.withLock {
            val cached = capabilityCache
            val now = nowMillis()
            // A cached report younger than the window is reused unless refresh is set.
            if (!refresh && cached != null && now - cached.first < timings.capabilityCacheMillis) return@withLock cached.second
            val report = deps.runtime.capabilities(refresh)
                ?: throw TrainingException(FailureCodes.RUNTIME_NOT_PROVISIONED, "the training runtime reported no capabilities")
            report.also { capabilityCache = now to it }
        }

    fun invalidateCapabilities() {
        capabilityCache = null
    }

    /** Resolves the admission-relevant descriptors for a job from its spec. */
    private suspend fun admissionInput(record: TrainingJobRecord): com.seldaro.ai.training.controller.AdmissionInput {
        val spec = record.specJson?.let(EventReader::parse)
        val runtime = spec?.get("runtime") as? JsonObject
        val method = spec?.get("method") as? JsonObject
        val base = spec?.get("base_model") as? JsonObject
        var baseParams: Long? = null
        var archHints = ArchHints()
        // A missing or unrecognised source, or an unknown registry id or repo, leaves the
        // parameter count null and the hints at their defaults.
        when (base?.str("source")) {
            "registry" -> baseParams = base.str("id")?.let { deps.registry.get(it)?.paramCount }
            "hf" -> base.str("repo")?.let { repo ->
                TrainableBaseCatalog.byRepo(repo)?.let { baseParams = it.paramCount; archHints = it.archHints }
            }
        }
        // requireAccelerator stays true unless the value is literally "false", so a missing
        // runtime block or field still demands an accelerator.
        return AdmissionInput(
            jobId = record.id,
            kind = record.kind,
            spec = spec,
            requestedBackend = runtime?.str("backend") ?: "auto",
            requireAccelerator = (runtime?.get("require_accelerator") as? JsonPrimitive)?.content != "false",
            objective = method?.str("objective") ?: "sft",
            adapter = method?.str("adapter") ?: "lora",
            paramCount = baseParams,
            archHints = archHints,
            profileHint = record.runtimeProfile,
        )
    }

    private fun launchAttempt(record: TrainingJobRecord) {
        // Recorded for every kind before launch; a repeated id overwrites the earlier kind.
        activeKinds[record.id] = record.kind
        when (record.kind) {
            JobKind.TRAIN, JobKind.EXPORT -> {
                // Runner-based kinds are not tracked in ownerRuns.
                scope.launch { startRunner(record) }
            }
            JobKind.IMPORT, JobKind.PROVISION, JobKind.EVAL -> {
                // Registered in ownerRuns before the lazily created job is started.
                val handle = scope.launch(start = CoroutineStart.LAZY) { runOwnerJob(record) }
                // Starting lazily means the body cannot run, or even finish, before its handle is
                // stored, so any ownerRuns lookup made during the run finds it.
                ownerRuns[record.id] = handle
                handle.start()
            }
        }
    }


    private suspend fun startRunner(record: TrainingJobRecord) {
        // Removing the admission consumes it, so a second start for the same id finds none and
        // fails with spawn_failed.
        val admit = pendingAdmit.remove(record.id)
        val run = layout.run(record.id)
        val launch = admit?.launch
        // Each early exit calls finishActive before signalling StartFailed, and no child is
        // spawned.
        if (admit == null || launch == null) {
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed(
                    "spawn_failed",
                    "no admitted runtime launch for the job",
                ),
            )
            return
        }
        // The run directory's plan for this attempt, or a first-attempt default.
        val plan = withContext(Dispatchers.IO) { AttemptPlan.read(run.planJson(record.attempt)) }
            ?: AttemptPlan(record.attempt, export = record.kind == JobKind.EXPORT)
        val spec = record.specJson?.let { EventReader.parse(it) }
        // A TRAIN job whose plan is an export writes export.json before the child starts.
        try {
            if (plan.export && record.kind == JobKind.TRAIN) {
                withContext(Dispatchers.IO) { ExportJob.writeRunExport(record, spec, run) }
            }
        } catch (e: TrainingException) {
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed("spawn_failed", e.message ?: "cannot write export.json"),
            )
            return
        }
        // ── SPAWN ───────────────────────────────────────────────────────────
        val subcommand = when {
            record.kind == JobKind.EXPORT -> "export"
            // A TRAIN job whose plan is an export runs the export subcommand, not run.
            plan.export -> "export"
            else -> "run"
        }
        // Only the run subcommand resumes, so an export never gets --resume even when the plan
        // names a checkpoint.
        val resumeRel = plan.resumeFrom.takeIf { subcommand == "run" }
        val resumeFile = resumeRel?.let { run.resolveInside(it) }
        // A checkpoint path that resolves outside the run directory fails the start rather than
        // being passed to the child.
        if (resumeRel != null && resumeFile == null) {
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed(
                    "spawn_failed",
                    "the checkpoint $resumeRel is not inside the job's run directory",
                ),
            )
            return
        }
        val args = buildList {
            add(launch.python)
            // -X utf8 puts Python in UTF-8 mode, and -u unbuffers stdout and stderr so the child's
            // output is not held back in buffers.
            addAll(listOf("-X", "utf8", "-u", "-m", "seldaro_trainer", subcommand))
            addAll(listOf("--job-dir", run.dir.path, "--attempt", record.attempt.toString()))
            if (resumeFile != null) {
                add("--resume")
                add(resumeFile.path)
            }
        }
        val runtimeSpec = spec?.get("runtime") as? JsonObject
        // An accelerator that reports needs_triton_ptxas_path gets ptxas pointed out in the child env.
        val accel = admit.report?.accelerators
        // A missing report, missing accelerators or a missing key all count as false.
        val rocm = accel?.any { it.checks["needs_triton_ptxas_path"] == true } == true
        // The Hugging Face token is fetched only when the spec names a Hugging Face source;
        // a failing lookup leaves it unset.
        val token = if (RuntimeJson.namesHfSource(spec)) {
            runCatching { deps.hfToken() }.getOrNull()
        } else {
            null
        }
        val env = try {
            ChildEnv.builder(deps.parentEnv, deps.os)
                .python(launch.pythonPath)
                .huggingFace(layout.hfHome.path, token)
                .torch(RuntimeJson.cudaVisibleDevices(runtimeSpec), if (rocm) "/usr/local/cuda/bin/ptxas" else null)
                .job(record.id)
                .putAll(launch.extraEnv)
                .build()
        } catch (e: IllegalArgumentException) {
            // A variable the child environment rejects fails the start.
            finishActive(record.id)
            signal(
                record.id,
                JobSignal.StartFailed("spawn_failed", e.message ?: "invalid environment"),
            )
            return
        }
        val policy = deps.pathPolicy()
        // A registry read that throws yields an empty record list rather than failing the start.
        val records = runCatching { deps.registry.records.value }.getOrDefault(emptyList())
        val hostContext = RuntimeJson.hostContext(
            layout,
            deps.modelsDir,
            policy,
            records,
            deps.hostName,
            deps.os,
        )
        // A missing lease or a failing probe leaves the GPU location null.
        val gpu = runCatching { deps.gpuLease?.probe()?.location }.getOrNull()
        val runtimeJson = RuntimeJson.forAttempt(
            hostContext,
            record.id,
            record.attempt,
            admit.backend,
            admit.profile,
            launch,
            deps.llamaToolchain?.paths(),
            gpu,
            timings.gpuWaitSeconds,
            admit.report,
            runtimeSpec,
            plan.overrides,
            timings.heartbeatSeconds,
        )
        // Stamp the admission onto the job record before the child starts.
        store.update(record.id) {
            it.copy(
                backend = admit.backend,
                runtimeProfile = admit.profile,
            )
        }
        val supervisor = JobSupervisor(
            this,
            record.id,
            record.attempt,
            run,
            ProgressWatchdog(deps.clock::nowMillis, timings.watchdog),
        )
        supervisors[record.id] = supervisor
        // Drops readings left from an earlier attempt so they are not counted against this one.
        lastRss.remove(record.id); lastStepPeak.remove(record.id)
        // A missing, zero or negative peak estimate records no admitted peak.
        admit.estimate?.peakBytes?.takeIf { it > 0 }?.let { admittedPeaks[record.id] = it }
        supervisor.start(args, env, runtimeJson, plan, scope)
    }

    /** Records a non-negative RSS sample for an admitted job. */
    fun onHeartbeat(jobId: String, rssBytes: Long?) {
        // Admitted-only, so a sample arriving after the job's entries were cleared cannot leave a
        // stale sample behind.
        if (rssBytes != null && rssBytes >= 0L && admittedPeaks.containsKey(jobId)) {
            // Headroom takes the larger sample. With a 8 GB peak, 3 GB RSS and 5 GB step peak, the
            // job leaves 3 GB; a step peak above 8 GB leaves 0.
            lastRss[jobId] = rssBytes
        }
    }

    /** Records a non-negative within-step peak sample for an admitted job. */
    fun onStepPeak(jobId: String, peakMemBytes: Long?) {
        if (peakMemBytes != null && peakMemBytes >= 0L && admittedPeaks.containsKey(jobId)) {
            lastStepPeak[jobId] = peakMemBytes
        }
    }

    /** Sum over admitted jobs of their admitted peak minus the larger of the latest
     *  RSS and step-peak samples, each clamped at zero. */
    fun trainingHeadroomBytes(): Long =
        admittedPeaks.entries.sumOf { (jobId, peak) ->
            val inUse = maxOf(lastRss[jobId] ?: 0L, lastStepPeak[jobId] ?: 0L)
            (peak - inUse).coerceAtLeast(0L)
        }

    /** Asks the wired inhibitor to keep the host awake for [pid]; any failure yields null. */
    fun sleepInhibit(pid: Long, jobId: String): SleepInhibition? = try {
        // With no inhibitor wired this is also null, so callers cannot tell absence from failure.
        deps.sleepInhibitor?.inhibitFor(pid, jobId)
    } catch (_: Throwable) {
        null
    }

    /** Drops a finished supervisor's in-memory entry and frees its slot. */
    fun onSupervisorFinished(jobId: String, supervisor: JobSupervisor) {
        // Removes only if this exact supervisor is still registered, so a newer supervisor under
        // the same job id keeps its admitted peak and memory samples.
        if (supervisors.remove(jobId, supervisor)) {
            // Clear the job's admitted peak and memory samples.
            admittedPeaks.remove(jobId)
            lastRss.remove(jobId)
            lastStepPeak.remove(jobId)
        }
        finishActive(jobId)
    }

    /** A resident slot freed: drop its reservation and wake the dispatcher to re-evaluate. */
    private fun finishActive(jobId: String) {
        activeKinds.remove(jobId)
        wakeDispatcher()
    }

    /** Merges [offset] onto the job's attempt row for [attempt], creating the row if it
     *  doesn't exist yet. */
    suspend fun persistIngestOffset(jobId: String, attempt: Int, offset: Long) {
        val existing = store.attempts(jobId).firstOrNull { it.attempt == attempt }
        val row = existing ?: TrainingAttemptRecord(
            jobId = jobId, attempt = attempt,
            startedAt = nowMillis(),
        )
        // A newly created row is always written, even when the offset matches its default.
        if (row.ingestOffset == offset && existing != null) return // unchanged — skip the write
        store.upsertAttempt(row.copy(ingestOffset = offset))
    }

    /** Closes the job's attempt row — stamp its [TrainingAttemptRecord.endState]
     *  (the job's [TrainingJobRecord.state]) + [endedAt]. An already set endedAt is kept. */
    suspend fun recordAttemptEnd(jobId: String, attempt: Int) {
        val job = store.get(jobId) ?: return
        val row = store.attempts(jobId).firstOrNull { it.attempt == attempt } ?: return
        // Keeping an existing endedAt means repeated calls update the state without moving the end
        // time.
        store.upsertAttempt(row.copy(endState = job.state, endedAt = row.endedAt ?: nowMillis()))
    }
    /**
     * Late subscribers get the last 64 events replayed.
     */
    private val _events = MutableSharedFlow<JobEvent>(replay = 64, extraBufferCapacity = 128)

    /** Every job event. */
    val events: SharedFlow<JobEvent> = _events

    suspend fun onHello(jobId: String, attempt: Int, hello: TrainerEvent.Hello) {
        val record = store.get(jobId) ?: return
        // Only a hello for the current attempt while still STARTING counts; a late hello from an
        // earlier attempt is dropped.
        if (record.state != JobState.STARTING || record.attempt != attempt) return
        val supervisor = supervisors[jobId]?.takeIf { it.attempt == attempt }
        if (supervisor?.condemned == true) return
        // Refuse a trainer that speaks another protocol or runs a backend other than the resolved one
        val refusal = when {
            hello.protocol != 1 -> JobSignal.StartFailed(
                "protocol_mismatch",
                "the trainer speaks protocol ${hello.protocol}; this app speaks 1"
            )

            // An unset or "auto" backend accepts whatever the trainer reports, and a trainer that
            // reports no backend is never refused.
            record.backend != null
                    && record.backend != "auto"
                    && hello.backend != null
                    && hello.backend != record.backend -> JobSignal.StartFailed(
                "backend_mismatch",
                "the trainer reported backend ${hello.backend}; the job resolved ${record.backend}"
            )

            else -> null
        }
        if (refusal != null) {
            // With a live supervisor the refusal goes through it so it can end the start itself;
            // otherwise the job is signalled directly.
            if (supervisor != null) supervisor.failStart(refusal) else signal(jobId, refusal)
            return
        }
        supervisors[jobId]?.recordWorker(hello.pid)
        store.attempts(jobId).firstOrNull { it.attempt == attempt }?.let {
            store.upsertAttempt(it.copy(workerPid = hello.pid, resumeFidelity = hello.resumeFidelity))
        }
        // A null fidelity leaves the job's earlier value in place.
        if (hello.resumeFidelity != null) store.update(jobId) {
            it.copy(resumeFidelity = hello.resumeFidelity)
        }
        // The state is checked again because the suspending store calls above may have let the job
        // move on.
        signalIf(jobId, JobSignal.HelloOk()) { it == JobState.STARTING }
    }

    suspend fun onRunnerPhase(jobId: String, name: String) {
        val supervisor = supervisors[jobId]
        if (supervisor?.condemned == true) return
        signalIf(jobId, JobSignal.Phase(name)) {
            it == JobState.STARTING || it == JobState.RUNNING || it == JobState.STOPPING
        }
    }

    suspend fun onDone(jobId: String, attempt: Int, done: TrainerEvent.Done, lastError: TrainerEvent.Error?) {
        // A done event without a status is ignored.
        val status = done.status ?: return
        val record = store.get(jobId) ?: return
        if (record.attempt != attempt) return
        val supervisor = supervisors[jobId]?.takeIf { it.attempt == attempt }
        if (supervisor?.condemned == true) return
        // The done event's own message wins; the last trainer error is only a fallback.
        val message = done.raw.str("message") ?: lastError?.message
        signalIf(jobId, JobSignal.Done(status, done.code, message)) {
            it == JobState.STARTING || it == JobState.RUNNING || it == JobState.STOPPING
        }
    }


    // ------------------------------------------------------------------
    // Effect execution
    // ------------------------------------------------------------------

    private fun requestStop(record: TrainingJobRecord, effect: TransitionEffect.RequestStop) {
        // Consumes the requester stored by cancel(), so it applies to one stop only; stops with no
        // stored requester are attributed to "owner".
        val requestedBy = stopRequesters.remove(record.id) ?: "owner"

        // A live supervisor takes precedence, then an owner run; the stop file is written only
        // when neither exists.
        val supervisor = supervisors[record.id]
        if (supervisor != null) {
            supervisor.requestStop(effect.mode, effect.reason, requestedBy, scope)
            return
        }

        val ownerRun = ownerRuns[record.id]
        if (ownerRun != null) {
            ownerRun.cancel()
            return
        }

        // No live attempt: record the stop request in the run's stop file.
        // Write failures are ignored.
        runCatching {
            val run = layout.run(record.id)
            run.controlDir.mkdirs()
            ControllerFiles.writeAtomically(
                run.stopFile,
                buildJsonObject {
                    put("mode", effect.mode.wire)
                    put("reason", effect.reason.wire)
                    put("requested_by", requestedBy)
                    put("ts", log.timestamp())
                }.toString(),
            )
        }
    }

    /**
     * Sends a cancel signal on behalf of [requestedBy] and returns the job's
     * resulting state.
     */
    public suspend fun cancel(jobId: String, mode: StopMode, requestedBy: String): JobState {
        // Stored before signalling so a stop effect raised by this signal can read it; cleared
        // again when the transition is not Ok.
        stopRequesters[jobId] = requestedBy
        val transition = signal(jobId, JobSignal.Cancel(mode))
        if (transition !is Transition.Ok) {
            stopRequesters.remove(jobId)
        }
        // Reports the stored state after the signal, and throws a 404 if the job no longer exists.
        return store.get(jobId)?.state
            ?: throw TrainingException("job_not_found", "no job $jobId", status = 404)
    }

    private suspend fun schedule(record: TrainingJobRecord, effect: TransitionEffect.ScheduleAttempt) {
        val run = layout.run(record.id)
        val plan = AttemptPlan(
            attempt = effect.attempt,
            resumeFrom = if (effect.resumeFromCheckpoint) record.checkpointPath else null,
            export = effect.export,
            overrides = effect.overrides,
        )
        // Lay out the attempt directory before dispatch is allowed.
        withContext(Dispatchers.IO) {
            run.attemptDir(effect.attempt).mkdirs()
            // Writes the plan, then clears a stop request left by the previous attempt.
            JobEngineScheduleAttempt(run, effect, plan).execute()
        }
        // Dispatch is allowed only after the attempt directory and resume spec are written.
        allowDispatch(record.id)
        wakeDispatcher()
    }

    // ------------------------------------------------------------------
    // Finalizers & lifecycle
    // ------------------------------------------------------------------

    private fun launchFinalize(jobId: String) {
        // Only a finalizer that is still active blocks a new one; a finished one is replaced.
        if (finalizers[jobId]?.isActive == true) return
        // Started lazily so the job is in the map before finalize() begins running.
        val job = scope.launch(start = CoroutineStart.LAZY) { finalize(jobId) }
        finalizers[jobId] = job
        job.start()
    }

    public suspend fun awaitFinalizers() {
        // Waits on a snapshot, so finalizers launched after this call are not awaited.
        finalizers.values.toList().joinAll()
    }


	/** Promote the job's artifacts, then signal whether registration succeeded. */
	private suspend fun finalize(jobId: String) {
		try {
			val record = store.get(jobId) ?: return
			// A late or repeated call for a job already past FINALIZING does nothing.
			if (record.state != JobState.FINALIZING) return

			val promotion = when (record.kind) {
				JobKind.TRAIN, JobKind.EXPORT -> promoter.promote(record)
				JobKind.IMPORT, JobKind.PROVISION, JobKind.EVAL ->
					PromotionOutcome.Ok(record.outputModelIds)
			}
			when (promotion) {
				is PromotionOutcome.Ok -> {
					store.update(jobId) { it.copy(outputModelIds = promotion.modelIds) }
					// Signal only if the job is still FINALIZING, since its state may have moved
					// on while promotion ran.
					signalIf(jobId, JobSignal.RegisterOk) { it == JobState.FINALIZING }
				}

				is PromotionOutcome.Failed -> signalIf(
					jobId,
					JobSignal.RegisterFailed(promotion.code, promotion.message),
				) { it == JobState.FINALIZING }
			}
		} catch (e: CancellationException) {
			// Cancellation must propagate; without this rethrow the catch below would turn it into
			// RegisterFailed.
			throw e
		} catch (e: Exception) {
			Logger.e("JobEngine", "job $jobId: registration crashed", e)
			signalIf(
				jobId,
				JobSignal.RegisterFailed("register_failed", e.message ?: e.toString()),
			) { it == JobState.FINALIZING }
		} finally {
			// Runs on every exit, including early returns and crashes, so finalizers keeps no
			// stale entry.
			finalizers.remove(jobId)
		}
	}

	/** Keep only the newest checkpoint and drop the f16 GGUF unless it was requested. */
	private suspend fun prune(record: TrainingJobRecord): Unit = withContext(Dispatchers.IO) {
		// A missing checkpoints directory yields an empty list; with zero or one checkpoint
		// nothing is deleted.
		val run = layout.run(record.id)
		val checkpoints = run.checkpointsDir
			.listFiles { f -> f.isDirectory && f.name.startsWith("checkpoint-") }
			.orEmpty()
			.sortedBy { it.lastModified() }
		// Keep the newest checkpoint.
		checkpoints.dropLast(1).forEach { ControllerFiles.deleteTree(it) }
		// Drop the base GGUF (f16) unless it was requested.
		val ladder = requestedArtifacts(record)
		if ("gguf_f16" !in ladder) File(run.ggufDir, "model-f16.gguf").delete()
	}

    /** Artifacts a job must ship: from the export record for export jobs, else the spec, else a default set. */
    public fun requestedArtifacts(record: TrainingJobRecord): List<String> {
        val run = layout.run(record.id)
        ControllerFiles.readObject(run.exportJson)?.let { exp ->
            val artifacts = (exp["artifacts"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
            // The export record's list only counts for export jobs; other kinds fall through to
            // the spec.
            if (record.kind == JobKind.EXPORT && artifacts != null) return artifacts
        }
        val req = record.specJson?.let { EventReader.parse(it) }
        val output = (req?.get("output") as? JsonObject)
        val artifacts = (output?.get("artifacts") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
        // An empty artifacts array yields an empty list; the default applies only when no list is
        // found.
        return artifacts ?: listOf("adapter", "gguf_q4_k_m")
    }

    /** Deletes everything in the run directory except the events file and paths of registered run-local output models. */
    private suspend fun purge(record: TrainingJobRecord): Unit = withContext(Dispatchers.IO) {
        val run = layout.run(record.id)
        // Canonical paths make symlinked or relative model paths compare equal to the listed
        // children.
        val keep = mutableSetOf(run.events.canonicalPath)
        // Models that fail to resolve in the registry are skipped, so their files are not
        // protected.
        record.outputModelIds
            .mapNotNull { runCatching { deps.registry.get(it) }.getOrNull() }
            .filter { it.location == ModelLocation.RUN }
            .forEach { keep += File(it.path).canonicalPath }
        run.dir.listFiles()?.forEach { child ->
            val cp = child.canonicalPath
            // A child survives if it is a kept path, lies inside one, or contains one; only
            // children matching none of these are deleted whole.
            if (keep.any { it == cp || it.startsWith(cp + File.separator) || cp.startsWith(it + File.separator) }) {
                // Only entries directly inside such a directory are pruned, so for a kept
                // run/a/b/file, stray files under run/a/b survive.
                if (child.isDirectory && keep.none { it == cp }) {
                    // delete entries of this directory that neither are nor contain a kept path
                    child.listFiles()?.forEach { grand ->
                        val gp = grand.canonicalPath
                        if (keep.none { it == gp || it.startsWith(gp + File.separator) }) {
                            ControllerFiles.deleteTree(grand)
                        }
                    }
                }
            } else ControllerFiles.deleteTree(child)
        }
    }

    /** Forwards a host suspension to every supervisor and records a host_suspended event for its job. */
    public fun onHostSuspended(millis: Long) {
        supervisors.forEach { (jobId, sup) ->
            sup.onHostSuspended(millis)
            // Seconds are fractional, e.g. 1500 ms is recorded as 1.5.
            appendOwner(jobId, sup.attempt, "host_suspended",
                buildJsonObject { put("seconds", millis / 1000.0) })
        }
    }

    public fun runningJobIds(): Set<String> = supervisors.keys + ownerRuns.keys

    public fun supervisorOf(jobId: String): JobSupervisor? = supervisors[jobId]


    /** Graceful drain: stop accepting, close runner stdin and cancel owner runs,
     *  wait up to [drainMillis] for supervisors to finish, then tree-kill the
     *  remaining runners and finalize each still-tracked job before closing. */
    suspend fun drain(drainMillis: Long) {
        draining = true
        dispatcher?.cancel()
        suspendTicker?.cancel()
        // Snapshot before waiting: supervisors leave the map as they finish, and the ids gathered
        // below must still cover them.
        val runningSupervisors = supervisors.values.toList()
        runningSupervisors.forEach { it.closeStdin() }
        val runningOwners = ownerRuns.toMap()
        runningOwners.values.forEach { it.cancel() }
        // A timeout returns null rather than throwing, so drain always goes on to the tree-kill
        // step.
        withTimeoutOrNull(drainMillis) {
            while (supervisors.isNotEmpty()) delay(50)
        }
        // Waits for the cancelled owner runs to finish unwinding before their records are read.
        runningOwners.values.joinAll()
        // Beyond the window: tree-kill every runner that is still supervised.
        supervisors.values.toList().forEach { it.treeKill() }
        // After the tree-kill, a fixed 15-second bound on waiting for supervisors to exit.
        withTimeoutOrNull(15_000) {
            while (supervisors.isNotEmpty()) delay(50)
        }

        // Built from the pre-wait snapshots, not the live maps, which may be empty by now.
        val ids = runningSupervisors.map { it.jobId } + runningOwners.keys
        for (id in ids) {
            // Jobs with no stored record are skipped, and get no attempt-end entry.
            val rec = store.get(id) ?: continue
            when (rec.state) {
                // A user stop completes as cancelled; any other in-flight work is marked owner-lost.
                JobState.STOPPING -> signal(
                    id,
                    if (rec.stopReason == StopReason.USER) JobSignal.Done(DoneStatus.CANCELLED, "stop_requested") else JobSignal.OwnerLost,
                )
                JobState.STARTING, JobState.RUNNING -> signal(id, JobSignal.OwnerLost)
                else -> {}
            }
            recordAttemptEnd(id, rec.attempt)
        }
        // Await tracked finalisation jobs before closing.
        finalizers.values.toList().joinAll()
        // close() cancels the scope, so it runs only after the finalisation jobs have been joined.
        close()
    }

    /** Cancels the background jobs, closes the event log and cancels the scope;
     *  job records keep their last-known state. */
    fun close() {
        dispatcher?.cancel()
        suspendTicker?.cancel()
        log.close()
        scope.cancel()
    }

    /** Owner-death simulation: detaches every supervisor without teardown,
     *  then closes the engine. */
    fun abandon() {
        abandoned = true
        supervisors.values.forEach { it.abandon() }
        close()
    }
    /** Matches a job left in the interrupted state. */
    private fun isInterrupted(state: JobState): Boolean = state == JobState.INTERRUPTED

    /** Stamps the submission sequence number onto the record. */
    private fun withSubmitSeq(
        seq: Long,
        current: TrainingJobRecord,
    ): TrainingJobRecord = current.copy(lastSeq = seq)

    /**
     * Applies the admitted profile and backend; the record keeps its own backend
     * when admission did not name one.
     */
    private fun admittedRunner(
        admit: AdmissionDecision.Admit,
        current: TrainingJobRecord,
    ): TrainingJobRecord = current.copy(
        backend = admit.backend ?: current.backend,
        runtimeProfile = admit.profile,
    )

    /** Records the resume fidelity reported by the trainer's `Hello`. */
    private fun helloFidelity(
        hello: TrainerEvent.Hello,
        current: TrainingJobRecord,
    ): TrainingJobRecord = current.copy(resumeFidelity = hello.resumeFidelity)

    /**
     * STARTING is kept apart from isRunningOrStopping, so progress is not taken as meaningful
     * before the run reaches RUNNING.
     */
    private fun isStarting(state: JobState): Boolean = state == JobState.STARTING

    /** Progress is only meaningful during the active run states. */
    private fun isRunningOrStopping(state: JobState): Boolean =
        state == JobState.RUNNING || state == JobState.STOPPING

    /**
     * Membership comes from JobSupervisor.ACTIVE, so this check changes whenever that set does. It
     * is not limited to RUNNING and STOPPING the way isRunningOrStopping is.
     */
    private fun isActive(state: JobState): Boolean = state in JobSupervisor.ACTIVE

    /** Fold the adapter's minted model ids into the outputs list. */
    private fun ownerOutputs(
        current: TrainingJobRecord,
        succeeded: OwnerOutcome.Succeeded,
    ): TrainingJobRecord = current.copy(
        outputModelIds = (current.outputModelIds + succeeded.outputModelIds).distinct(),
    )

    /** Fold the promoted model ids into the outputs list. */
    private fun finalizeOutputs(
        current: TrainingJobRecord,
        result: PromotionOutcome,
    ): TrainingJobRecord =
        current.copy(outputModelIds = (current.outputModelIds + (result as PromotionOutcome.Ok).modelIds).distinct())

    /**
     * This matches FINALIZING alone, with no neighbouring states.
     */
    private fun isFinalizing(state: JobState): Boolean = state == JobState.FINALIZING

    /** Why the engine is holding a job: the phase, the reason and when the hold began. */
    private data class HoldState(
        val phase: String,
        val reason: String,
        val since: Long,
    )
    /** Runs one owner job to its terminal state; `hello_ok` is sent here before the job starts. */
    private suspend fun runOwnerJob(r: TrainingJobRecord) {
        val run = layout.run(r.id)
        store.upsertAttempt(TrainingAttemptRecord(jobId = r.id, attempt = r.attempt, startedAt = nowMillis()))
        val ctx = OwnerJobContext(this, r.id, r.attempt, run)
        try {
            val hello = signal(r.id, JobSignal.HelloOk(JobPhases.first(r.kind)))
            // If the hello transition is rejected, stop without running the job.
            if (hello !is Transition.Ok) return
            ctx.phaseEvent(JobPhases.first(r.kind))

            val outcome: OwnerOutcome =
                try {
                    when (r.kind) {
                        JobKind.IMPORT -> ImportJob(ctx).run()
                        JobKind.PROVISION -> ProvisionJob(ctx).run()
                        JobKind.EVAL -> CompareJob(ctx).run()
                        JobKind.TRAIN, JobKind.EXPORT ->
                            OwnerOutcome.Failed("spawn_failed", "not an owner-run kind")
                    }
                } catch (e: TrainingException) {
                    // The message falls back to the code, so the payload never gets a null
                    // message.
                    OwnerOutcome.Failed(e.code, e.message ?: e.code, e.hint)
                }

            when (outcome) {
                is OwnerOutcome.Succeeded -> {
                    store.update(r.id) { ownerOutputs(it, outcome) }
                    signalIf(r.id, JobSignal.Done(DoneStatus.SUCCEEDED)) { true }
                }
                is OwnerOutcome.Failed -> {
                    val payload = buildJsonObject {
                        put("code", outcome.code)
                        put("message", outcome.message)
                        // An unknown code counts as not retryable. Owner jobs are never resumable.
                        put("retryable", FailureCodes.retryable(outcome.code, false))
                        put("resumable", false)
                        put("hint", outcome.hint ?: FailureCodes.remedy(outcome.code))
                    }
                    appendOwner(r.id, r.attempt, "error", payload)
                    signalIf(r.id, JobSignal.Done(DoneStatus.FAILED, outcome.code, outcome.message)) { true }
                }
            }
        } catch (e: CancellationException) {
            // A drain or abandon also cancels the job but must not mark it CANCELLED. The guard
            // only writes Done when the state is STOPPING.
            if (!abandoned && !draining) {
                // The coroutine is already cancelled, so the signal needs NonCancellable to be
                // able to suspend.
                withContext(NonCancellable) {
                    signalIf(r.id, JobSignal.Done(DoneStatus.CANCELLED, "stop_requested")) {
                        it == JobState.STOPPING
                    }
                }
            }
            // Rethrow so the coroutine still ends as cancelled; the finally block runs either way.
            throw e
        } finally {
            // Cleanup runs on every exit, including a rejected hello and exceptions other than
            // TrainingException.
            withContext(NonCancellable) {
                if (!abandoned) recordAttemptEnd(r.id, r.attempt)
                ownerRuns.remove(r.id)
                finishActive(r.id)
            }
        }
    }

  companion object {
    private const val TAG = "JobEngine"
    private const val ID_ATTEMPTS = 16
    private const val POLL_MILLIS = 50L
    private const val KILL_SETTLE_MILLIS = 15000L
    const val PTXAS_PATH = "/usr/local/cuda/bin/ptxas"
  }
}

