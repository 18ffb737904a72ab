package com.seldaro.ai.training.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.runtime.SuspendDetector
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.Transition
import com.seldaro.ai.training.process.PidRegistry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    private val dispatchOnly: Set<String>? = null,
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
  private val suspendDetector = SuspendDetector(deps.clock::nowMillis, timings.suspendTickMillis, timings.suspendThresholdMillis) { millis -> this@JobEngine.onSystemResumed(millis) }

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

  companion object {
    private const val TAG = "JobEngine"
    private const val ID_ATTEMPTS = 16
    private const val POLL_MILLIS = 50L
    private const val KILL_SETTLE_MILLIS = 15000L
    const val PTXAS_PATH = "/usr/local/cuda/bin/ptxas"
  }

}
