package com.seldaro.ai.training.controller

/**
 * Pure, clock-injected watchdog state machine.
 *
 * It is fed timestamped signals (hello, phase changes, progress markers, step
 * observations, runner liveness) and, on demand, reports whether the run has
 * silently stalled or deserves a warning.
 *
 * - Every step marker and phase change resets the progress baseline, and the
 *   train window is derived from the observed step cadence once enough steps
 *   have been seen.
 * - Outside the train phase a fixed progress window applies.
 * - Missing runner output is tracked separately from missing progress: a long
 *   silence first warns "runner_unresponsive", then becomes a stall.
 */
class ProgressWatchdog(
    private val clock: () -> Long,
    private val config: WatchdogConfig = WatchdogConfig(),
) {
    data class WatchdogConfig(
        /** A spawned runner must emit `hello` within this, else the spawn is wedged. */
        val helloTimeoutMillis: Long = MINUTE,
        /** No runner output for this long → warn "runner_unresponsive". */
        val heartbeatWarnMillis: Long = 2 * MINUTE,
        /** No runner output for this long → hard stall. */
        val heartbeatStallMillis: Long = 10 * MINUTE,
        /** Train-phase window before enough step cadence is observed. */
        val trainDefaultMillis: Long = 60 * MINUTE,
        /** Floor for the derived train window. */
        val trainMinMillis: Long = 10 * MINUTE,
        /** Ceiling for the derived train window. */
        val trainMaxMillis: Long = 120 * MINUTE,
        /** window = clamp(stepFactor × p95(step interval)). */
        val stepFactor: Double = 10.0,
        /** Step intervals observed before the p95 rule replaces the default. */
        val minStepsForP95: Int = 10,
        /**
         * Progress window outside the train phase, where no step cadence
         * exists to derive from (warn at T, stall at 2×T).
         */
        val progressPhaseMillis: Long = 30 * MINUTE,
    ) {
        companion object {
            const val MINUTE = 60_000L
        }
    }

    /** A finding reported by [evaluate]. */
    sealed interface Verdict {
        /** No `hello` arrived within the hello timeout. */
        data object HelloTimeout : Verdict

        /** A warning: runner silent past the warn window, or progress stale past T. */
        data class Warn(val code: String, val message: String) : Verdict

        /** A hard stall: runner silent past the stall window, or no progress for 2×T. */
        data class Stall(val message: String) : Verdict
    }

    /**
     * Until onSpawned is called, construction time serves as the spawn time.
     */
    private var spawnedAt = clock()
    private var helloSeen = false
    private var helloFired = false
    private var lastLiveness = spawnedAt // hello | runner line | progress
    private var lastAdvance = spawnedAt // progress: hello | phase change | step | marker
    private var lastStepAt: Long? = null
    private var phase: String? = null
    private val stepIntervals = ArrayDeque<Long>()
    private var heartbeatWarned = false
    private var progressWarned = false
    private var stallFired = false

    /** (Re)start the window clock for a fresh spawn. */
    @Synchronized
    fun onSpawned() {
        spawnedAt = clock()
        lastLiveness = spawnedAt
        lastAdvance = spawnedAt
    }

    /** Feed a `hello`; [firstPhase] seeds the phase so the window is sized at once. */
    @Synchronized
    fun onHello(firstPhase: String? = null) {
        helloSeen = true
        val t = clock()
        lastLiveness = t
        lastAdvance = t
        // A null first phase keeps any phase set earlier.
        if (firstPhase != null) phase = firstPhase
    }

    /** Any runner stdout line: the runner is alive (liveness, not progress). */
    @Synchronized
    fun onRunnerLine() {
        lastLiveness = clock()
        // Liveness only: a runner line leaves the progress baseline and its warning untouched.
        heartbeatWarned = false // the runner came back — an earlier warning is spent
    }

    /** A `phase` statement: both liveness and progress. */
    @Synchronized
    fun onPhase(name: String) {
        phase = name
        advance()
    }

    /** Any non-step progress marker. */
    @Synchronized
    fun onProgress() = advance()

    /** A `step` statement: the progress clock plus the cadence sample the derivation uses. */
    @Synchronized
    fun onStep() {
        val t = clock()
        lastStepAt?.let { prev ->
            stepIntervals.addLast((t - prev).coerceAtLeast(0))
            // Capped at 200 so the sort stays cheap and the p95 follows recent cadence.
            while (stepIntervals.size > MAX_INTERVALS) stepIntervals.removeFirst()
        }
        lastStepAt = t
        advance()
    }

    /** Moves every timing baseline forward by [millis]; non-positive values are ignored. */
    @Synchronized
    fun shift(millis: Long) {
        // Moving every baseline by the same amount keeps the gaps between them. Stored step
        // intervals are differences, so they need no shift.
        if (millis <= 0) return
        spawnedAt += millis
        lastLiveness += millis
        lastAdvance += millis
        lastStepAt = lastStepAt?.let { it + millis }
    }

    private fun advance() {
        lastAdvance = clock()
        // Progress also proves liveness, so both warnings are re-armed.
        lastLiveness = lastAdvance
        progressWarned = false
        heartbeatWarned = false
    }

    /**
     * The progress window for the current phase; in the train phase it is
     * step-derived and clamped to `[trainMin, trainMax]`.
     */
    @Synchronized
    fun progressTimeoutMillis(): Long {
        // A null or non-train phase uses the fixed window: warn at 30 minutes and stall at 60 with
        // the defaults.
        if (phase != "train") return config.progressPhaseMillis
        if (stepIntervals.size < config.minStepsForP95) return config.trainDefaultMillis
        val sorted = stepIntervals.sorted()
        // Nearest-rank p95. With 10 intervals, ceil(9.5) - 1 = 9 picks the largest. With 200
        // intervals it picks index 189.
        val index = (kotlin.math.ceil(0.95 * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)
        // For example, a p95 of 90 s times 10 gives 15 minutes, which already lies inside the 10
        // to 120 minute clamp.
        val derived = (config.stepFactor * sorted[index]).toLong()
        return derived.coerceIn(config.trainMinMillis, config.trainMaxMillis)
    }

    /** Returns the verdicts due now; a warning fires again only after it was reset. */
    @Synchronized
    fun evaluate(): List<Verdict> {
        val now = clock()
        val out = mutableListOf<Verdict>()
        // Before hello, only the hello timeout applies, and it is reported once.
        if (!helloSeen) {
            if (!helloFired && now - spawnedAt >= config.helloTimeoutMillis) {
                helloFired = true
                out += Verdict.HelloTimeout
            }
            return out
        }
        // A stall is reported once, and later calls return nothing.
        if (stallFired) return out

        val silence = now - lastLiveness
        // The stall check runs first and returns early, so a long silence yields a stall instead
        // of a warning.
        if (silence >= config.heartbeatStallMillis) {
            stallFired = true
            out += Verdict.Stall("no heartbeat from the trainer for ${silence / 1000} s")
            return out
        }
        if (silence >= config.heartbeatWarnMillis && !heartbeatWarned) {
            heartbeatWarned = true
            out += Verdict.Warn(
                "runner_unresponsive",
                "no heartbeat from the trainer for ${silence / 1000} s",
            )
        }

        val t = progressTimeoutMillis()
        val idle = now - lastAdvance
        val where = phase?.let { "phase '$it'" } ?: "the current phase"
        // Checked before the warning, so idle time that jumps past 2×T stalls without a prior
        // warning.
        if (idle >= 2 * t) {
            stallFired = true
            out += Verdict.Stall(
                "no progress in $where for ${idle / 1000} s (2×T, T = ${t / 1000} s)",
            )
        } else if (idle >= t && !progressWarned) {
            progressWarned = true
            out += Verdict.Warn(
                "stalled",
                "no progress in $where for ${idle / 1000} s (T = ${t / 1000} s)",
            )
        }
        return out
    }

    private companion object {
        const val MAX_INTERVALS = 200
    }
}
