package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.DesktopOs

/**
 * The controller's tick rates, grace windows and deadlines, grouped in one place.
 */
data class TrainingTimings(
    /**
     * How long a freshly launched run may take to hand over its `hello` handshake before the
     * boot watchdog guard fails that run. Longer on Windows.
     */
    val helloTimeoutMillis: Long = if (DesktopOs.current() == DesktopOs.WINDOWS) 180_000L else 60_000L,

    /** How long a graceful stop-and-checkpoint may hold the run alive waiting for its save. */
    val stopGraceCheckpointMillis: Long = 180_000L,

    /** How long a graceful pause may hold the run alive waiting to freeze. */
    val stopGraceNowMillis: Long = 10_000L,

    /** Poll interval for the bounded ingest join on shutdown/boot. */
    val ingestPollMillis: Long = 200L,

    /** Progress watchdog settings; by default seeded with [helloTimeoutMillis]. */
    val watchdog: ProgressWatchdog.WatchdogConfig = ProgressWatchdog.WatchdogConfig(helloTimeoutMillis),

    /**
     * How often the dispatch loop wakes even with no enqueue/run signal, so the stuck-state
     * watchdog still fires on a wedged run that produces no events.
     */
    val dispatchTickMillis: Long = 2_000L,

    /**
     * How long an `Interrupted` recovery run waits for concurrent saves to settle before reaping.
     */
    val recoveryReapWaitMillis: Long = 30_000L,

    /**
     * How long a run may sit in `RunState.AwaitingMemory` without any held GPU ever moving
     * before the park is torn down and the suspend handling re-runs.
     */
    val awaitingMemoryMaxMillis: Long = 30 * 60 * 1000L,

    /**
     * How long a probed GPU capability is reused before re-probing.
     */
    val capabilityCacheMillis: Long = 60_000L,

    /**
     * How often `train-streamed` polls the run's log file when following it.
     */
    val followPollMillis: Long = 250L,

    /**
     * How long a run may sit in `RunState.AwaitingGpu` for want of a GPU before the watchdog
     * fails it.
     */
    val gpuWaitSeconds: Long = 86_400L,

    /**
     * Seconds between alive lines while following, so a slow run can be told apart from a
     * wedged one.
     */
    val heartbeatSeconds: Long = 30L,

    /**
     * How often the central lifecycle loop ticks while something is held (worker or a GPU
     * reservation), so the suspend detector samples on a cadence.
     */
    val suspendTickMillis: Long = 5_000L,

    /**
     * Wake-gap threshold at which the detector treats a gap between consecutive ticks as the host
     * having been asleep rather than as a slow tick. Set several [suspendTickMillis] intervals
     * above the tick so ordinary tick jitter does not count.
     */
    val suspendThresholdMillis: Long = 30_000L,
)
