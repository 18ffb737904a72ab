package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.SuspendDetector
import com.seldaro.ai.training.CanonicalEvents
import com.seldaro.ai.training.JobStateMachine
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.withLock

public class JobEngine internal constructor(
  val store: TrainingJobStore,
  val layout: TrainingLayout,
  private val io: TrainingIo,
  private val scheduler: SchedulerPort,
  private val adapters: AdapterRegistry,
  private val clock: Clock,
  val timings: TrainingTimings,
  private val owner: String,
  private val maxConcurrent: Int,
  lastSeq: (String) -> Long,
  onTerminal: ((TrainingJobRecord) -> Unit)?,
  test: EngineTestHooks? = null,
  private val onChanged: (() -> Unit)? = null,
  private val externalOwner: (suspend (TrainingJobRecord) -> Boolean)? = null,
  private val registerExecutor: ((String, JobHandle, Job) -> Unit)? = null,
  private val clearExecutor: ((String) -> Unit)? = null,
) {

  private val dispatchOnly: MutableSet<String>? = test?.dispatchOnly

  /**
   * SupervisorJob keeps a failure in one loop from cancelling the other.
   */
  private val scope: CoroutineScope = test?.scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private val log: CanonicalEventLog = CanonicalEventLog(store, this.owner, lastSeq, onTerminal, test)

  private var dispatcher: Job? = null
  private var suspendTicker: Job? = null

  private val suspendLock = Any()
  private val suspendDetector: SuspendDetector = SuspendDetector()

  /** Insert a built record and append our admission warnings. */
  public suspend fun submit(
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
    val row = record.copy(status = ok.to, phase = ok.phase, attempt = ok.attempt)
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

  public companion object {
    private const val TAG: String = "JobEngine"
  }
}
