package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.SleepInhibition
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.process.ManagedProcess
import com.seldaro.ai.training.process.PidRecord
import com.seldaro.ai.training.process.ProcessTimestamps
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns spawning, supervising, and reaping exactly one attempt process.
 *
 * Responsibilities:
 *   - spawning the attempt process with its environment;
 *   - process-tree management via [ManagedProcess] and the pid metadata file;
 *   - a coroutine that periodically pumps [EventIngestor], evaluates the
 *     [ProgressWatchdog], and classifies the exit;
 *   - stop requests with a grace timer;
 *   - translating what the process does into [JobSignal]s on the owner.
 *
 * Dependencies are injected through [engine], the small [JobEngine] interface.
 */
class JobSupervisor(
    internal val engine: JobEngine,
    val jobId: String,
    val attempt: Int,
    internal val run: RunDirLayout,
    private val watchdog: ProgressWatchdog,
) {
    /** The spawned process, available once [start] has spawned it. */
    @Volatile
    internal var process: ManagedProcess? = null

    /** The protocol ingestor for this attempt, set by [start]. */
    @Volatile
    private var ingestor: EventIngestor? = null

    /** The supervise loop, set by [start]. `null` until then. */
    private var loop: Job? = null

    /** Armed by [requestStop]; cancelled when the loop exits. */
    private var graceTimer: Job? = null

    /** Sleep inhibition held while the child runs. */
    private var inhibition: SleepInhibition? = null

    /** Set once supervision of this attempt is over. */
    @Volatile
    var finished = false
        private set

    /** Set once the stop grace has expired; an exit after that counts as a grace expiry. */
    @Volatile
    internal var escalating = false

    /** The start failure that condemned this attempt, if any. */
    @Volatile
    private var startFailure: JobSignal.StartFailed? = null

    /** The scope [start] launched the supervise loop on, kept for [failStart] tree-kills. */
    private var scope: CoroutineScope? = null

    /** Whether a start failure has condemned this attempt. */
    val condemned: Boolean get() = startFailure != null

    /** The child pid, if spawned. */
    val pid: Long? get() = process?.pid

    /** Whether the child is still running. */
    fun isAlive(): Boolean = process?.isAlive ?: false

    /**
     * Spawns the process and launches the supervise coroutine on [scope].
     *
     * Returns `true` once the process is spawned and supervision has started, `false`
     * when the spawn itself failed. In the `false` case a `StartFailed(spawn_failed)`
     * has already been delivered to the owner; the supervisor has nothing left to
     * supervise.
     */
    suspend fun start(
        argv: List<String>,
        env: Map<String, String>,
        runtimeJson: JsonObject,
        plan: AttemptPlan,
        scope: CoroutineScope,
    ): Boolean {
        val dir = run.attemptDir(attempt)
        val spawned = try {
            // A refused environment surfaces as an IllegalArgumentException.
            withContext(Dispatchers.IO) {
                // The attempt directory and runtime JSON exist before the process is spawned.
                startProcess(dir, runtimeJson, argv, env)
            }
        } catch (e: IOException) {
            spawnFailed("the trainer could not be started: ${e.message}")
            return false
        } catch (e: IllegalArgumentException) {
            spawnFailed("the trainer environment was refused: ${e.message}")
            return false
        }
        // Only assigned after a successful spawn; a failStart before this point finds no process
        // and kills nothing.
        process = spawned
        watchdog.onSpawned()
        // Taken after the spawn succeeded, so startedAtMillis never precedes the process.
        val now = engine.nowMillis()
        engine.store.upsertAttempt(
            TrainingAttemptRecord(
                jobId = jobId,
                attempt = attempt,
                rootPid = spawned.pid,
                rootStartedAt = spawned.startInstant?.toEpochMilli(),
                startedAt = now,
                resumedFrom = plan.resumeFrom,
                ingestOffset = 0L,
            )
        )
        withContext(Dispatchers.IO) {
            engine.pids.write(PidRecord.forSpawn(jobId, attempt, spawned))
        }
        // A null result means no inhibition is held, and nothing is logged.
        val inhibition = engine.sleepInhibit(spawned.pid, jobId)
        if (inhibition != null) {
            // Records how sleep is being inhibited for this attempt.
            engine.log.appendOwner(
                jobId, attempt, "sleep_inhibit",
                buildJsonObject {
                    put("method", inhibition.method.wire)
                    inhibition.detail?.let { put("detail", it) }
                },
            )
        }
        this.inhibition = inhibition
        // A fresh attempt has no previous offsets, so the ingestor starts at zero.
        ingestor = EventIngestor(
            engine = engine,
            jobId = jobId,
            attempt = attempt,
            run = run,
            startOffset = 0,
            lastRseq = 0,
            watchdog = watchdog,
        )
        // Cached before the loop launches, so a hello timeout raised inside the loop can reach
        // failStart with a scope to kill on.
        this.scope = scope
        loop = scope.launch { supervise(spawned) }
        return true
    }

    /**
     * Reports a spawn failure to the owner and marks this supervisor finished.
     */
    private suspend fun spawnFailed(message: String) {
        Logger.w(TAG, "job $jobId attempt $attempt: $message")
        finished = true
        val signal = JobSignal.StartFailed("spawn_failed", message)
        // The owner is signalled before it is told the supervisor finished.
        engine.signal(jobId, signal)
        engine.onSupervisorFinished(jobId, this)
    }

    /** Condemns the attempt with a start failure. Idempotent, and safe to call before
     * [start] has run. */
    fun failStart(signal: JobSignal.StartFailed) {
        // The first start failure wins; later ones are ignored, and so is their kill.
        if (startFailure != null) return
        startFailure = signal
        Logger.w(TAG, "job $jobId attempt $attempt: ${signal.code}: ${signal.message}")
        val proc = process
        if (proc != null && proc.isAlive) {
            // Via the cached scope: nothing is killed before start() has set it.
            val s = scope ?: return
            // Launched rather than awaited, because failStart does not suspend.
            s.launch { proc.treeKill() }
        }
    }

    /** Records a loader worker's pid into the pid metadata file. Best-effort. */
    fun recordWorker(workerPid: Long?) {
        if (workerPid == null) return
        // Any failure to update the pid file is dropped.
        runCatching { engine.pids.updateWorker(jobId, workerPid) }
    }

    /** The supervise loop. */
    private suspend fun supervise(proc: ManagedProcess) {
        val ing = ingestor ?: return
        try {
            // Pump events and evaluate the watchdog until the child dies.
            while (true) {
                ing.ingestAvailable()
                engine.checkSuspend()
                // Verdicts are evaluated before the liveness check, so a stall or hello timeout
                // found on the last pass is still acted on.
                for (verdict in watchdog.evaluate()) onVerdict(verdict)
                // A final drain once the child has died picks up its last events.
                if (!proc.isAlive) {
                    ing.ingestAvailable()
                    break
                }
                delay(engine.timings.ingestPollMillis)
            }

            // A failure to obtain the exit code leaves it null.
            val exitCode = runCatching { proc.awaitExit() }.getOrNull()

            // Drain anything written between the last poll and the exit.
            ing.ingestAvailable()
            // The exit is recorded even if the loop is being cancelled.
            withContext(NonCancellable) { onExit(exitCode, ing) }
        } finally {
            // Runs on normal exit and on cancellation, including a cancel from abandon().
            graceTimer?.cancel()
            inhibition?.close()
            inhibition = null
            // Set before onSupervisorFinished, so the owner sees this supervisor as finished.
            finished = true
            engine.onSupervisorFinished(jobId, this)
        }
    }

    /**
     * Handles a watchdog finding. A stall is a signal; a hello timeout is fatal to the
     * attempt; a warning is recorded.
     */
    private suspend fun onVerdict(verdict: ProgressWatchdog.Verdict) {
        when (verdict) {
            is ProgressWatchdog.Verdict.Warn ->
                engine.ownerWarning(jobId, attempt, verdict.code, verdict.message)
            is ProgressWatchdog.Verdict.Stall -> {
                engine.ownerWarning(jobId, attempt, "stalled", verdict.message)
                // A stall only counts while running.
                engine.signalIf(jobId, JobSignal.Stall) { it == JobState.RUNNING }
            }
            ProgressWatchdog.Verdict.HelloTimeout -> {
                // A missing hello fails the start, but only while the job is still starting.
                if (engine.store.get(jobId)?.state == JobState.STARTING) {
                    failStart(
                        JobSignal.StartFailed(
                            code = "hello_timeout",
                            message = "the trainer sent no hello within " +
                                "${engine.timings.helloTimeoutMillis / 1000} s",
                        )
                    )
                }
            }
        }
    }

    /** Runs once the process has exited and its pending state has been ingested. */
    private suspend fun onExit(exitCode: Int?, ing: EventIngestor) {
        val stderrTail = withContext(Dispatchers.IO) {
            tailLines(run.stderrLog(attempt), STDERR_TAIL_LINES)
        }
        val classification = ExitClassifier.classify(exitCode, stderrTail, engine.os)

        val record = engine.store.get(jobId)
        val now = engine.nowMillis()

        withContext(Dispatchers.IO) {
            // Records the exit in exit.json and drops the pid file.
            ControllerFiles.writeAtomically(
                run.exitJson(attempt),
                buildJsonObject {
                    put("code", exitCode)
                    put("signal", classification.signal)
                    // The trainer's own done code wins over the classifier's.
                    put("classified", if (ing.doneSeen) ing.doneCode else classification.code)
                    put("ended_at", ProcessTimestamps.format(Instant.ofEpochMilli(now)))
                }.toString(),
            )
            // The pid file is removed only after exit.json has been written.
            engine.pids.remove(jobId)
        }

        val attempts = engine.store.attempts(jobId)
        // If the store has no row for this attempt, no exit details are persisted.
        attempts.find { it.attempt == attempt }?.let {
            engine.store.upsertAttempt(
                it.copy(
                    ingestOffset = ing.offset,
                    exitCode = exitCode,
                    exitSignal = classification.signal,
                    endedAt = now,
                )
            )
        }

        // A missing job record gives a null state, which is not in ACTIVE.
        val active = record?.state in ACTIVE
        val failure = startFailure
        // Branch order matters: a start failure is reported even when done was seen, and grace
        // expiry takes priority over an unexplained exit.
        when {
            // A condemned attempt reports its start failure while still starting.
            failure != null && record?.attempt == attempt ->
                engine.signalIf(jobId, failure) { it == JobState.STARTING }

            // Nothing left to report: done was seen, the job is no longer active,
            // or it has moved on to another attempt.
            ing.doneSeen || !active || record?.attempt != attempt -> Unit
            // escalating is set by the grace timer before it kills, so an exit caused by that kill
            // is reported as a grace expiry, not as an exit without done.
            escalating ->
                // The stop grace had already expired.
                engine.signalIf(jobId, JobSignal.GraceExpired) { it == JobState.STOPPING }
            else ->
                engine.signal(
                    jobId,
                    JobSignal.ExitWithoutDone(
                        code = classification.code,
                        message = classification.message,
                    )
                )
        }

        // Runs after every branch above, including when nothing was signalled.
        engine.recordAttemptEnd(jobId, attempt)
    }

    // Stop requests: stop file, stdin line and grace timer.

    /**
     * Records a stop request: writes the stop file atomically *first*, then echoes a
     * `stop` line on stdin, then arms the grace timer, whose expiry issues the kill
     * escalation.
     */
    fun requestStop(mode: StopMode, reason: StopReason, requestedBy: String, scope: CoroutineScope) {
        // A failed stop-file write does not block the stdin line or the grace timer that follow.
        runCatching {
            // A failure to write the stop file is only logged.
            run.controlDir.mkdirs()
            ControllerFiles.writeAtomically(
                run.stopFile,
                buildJsonObject {
                    put("mode", mode.wire)
                    put("reason", reason.wire)
                    put("requested_by", requestedBy)
                    put("ts", engine.log.timestamp())
                }.toString(),
            )
        }.onFailure { Logger.w(TAG, "job $jobId: cannot write the stop file: ${it.message}") }

        // Nothing is written if the process was never spawned.
        process?.writeStdinLine(
            buildJsonObject {
                put("cmd", "stop")
                put("mode", mode.wire)
                put("reason", reason.wire)
            }.toString()
        )

        // Example: StopMode.NOW uses stopGraceNowMillis; every other mode uses
        // stopGraceCheckpointMillis.
        val grace = if (mode === StopMode.NOW) {
            engine.timings.stopGraceNowMillis
        } else {
            engine.timings.stopGraceCheckpointMillis
        }

        // A repeated request replaces the timer, so the grace restarts from the latest request.
        graceTimer?.cancel()
        graceTimer = scope.launch {
            delay(grace)
            // Set before the process check so that any later exit is classified as a grace expiry.
            escalating = true
            val proc = process ?: return@launch
            // The signal goes out before the kill, while the job can still be in STOPPING.
            engine.signalIf(jobId, JobSignal.GraceExpired) { it == JobState.STOPPING }
            proc.treeKill()
        }
    }

    /**
     * Kills the child's process tree if it is still alive. Safe to call more than once.
     */
    suspend fun treeKill() {
        val proc = process
        // Does nothing before a spawn or after the child has exited.
        if (proc == null || !proc.isAlive) return
        withContext(Dispatchers.IO) {
            proc.treeKill()
        }
    }

    /** Closes the child's stdin. */
    fun closeStdin() {
        process?.closeStdin()
    }

    /**
     * Last-chance cleanup when the owner dies mid-attempt: cancel the loop and timers,
     * release the sleep inhibition and close stdin. The child itself is not killed.
     */
    fun abandon() {
        // Cancelling the loop runs its finally block, which also marks this supervisor finished
        // and notifies the owner.
        loop?.cancel()
        graceTimer?.cancel()
        inhibition?.close()
        process?.closeStdin()
    }

    /**
     * Shifts every watchdog clock forward by the time the host was suspended.
     */
    fun onHostSuspended(millis: Long) {
        watchdog.shift(millis)
    }

    /**
     * Returns the final [max] non-blank lines of [file], reading at most the final 64 KiB
     * so a huge stderr log is never parsed whole.
     */
    private fun tailLines(file: File, max: Int): List<String> {
        // A missing stderr log gives an empty tail, not an error.
        if (!file.isFile) return emptyList()
        return RandomAccessFile(file, "r").use { raw ->
            val length = raw.length()
            // Example: a 100 KiB file starts reading at 102400 - 65536 = 36864; a 10 KiB file is
            // read from 0. When reading starts mid-file, the first line kept can be a fragment.
            val start = (length - TAIL_BYTES).coerceAtLeast(0)
            raw.seek(start)
            // Fits in an Int because the span is at most TAIL_BYTES.
            val buffer = ByteArray((length - start).toInt())
            raw.readFully(buffer)
            String(buffer, Charsets.UTF_8)
                .lines()
                .filter { it.isNotBlank() }
                .takeLast(max)
        }
    }

    companion object {
        private const val TAG = "JobSupervisor"

        /** How many stderr lines are kept for exit classification. */
        private const val STDERR_TAIL_LINES = 50

        /** The most of a stderr log that is read before the tail is taken. */
        private const val TAIL_BYTES: Long = 64 * 1024L

        /** States in which the job still counts as active. */
        val ACTIVE: Set<JobState> = setOf(JobState.STARTING, JobState.RUNNING, JobState.STOPPING)
    }
}
