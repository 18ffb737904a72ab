package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformLock
import kotlin.collections.ArrayDeque
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Thread-safe implementation of [McpMetrics] with [MutableStateFlow] for
 * Compose UI integration and optional persistence via [McpMetricsStore].
 *
 * Features:
 * - Tracks a rolling window of the last 200 calls for memory-efficient display.
 * - When a [McpMetricsStore] is provided, every call is also persisted
 *   asynchronously for lifetime aggregate reporting.
 */
class McpMetricsImpl(
    private val store: McpMetricsStore? = null,
    private val persistScope: CoroutineScope? = null
) : McpMetrics {

    private val startTime = Clock.System.now().toEpochMilliseconds()

    /** Rolling buffer of recent calls (for UI display). */
    private val recentCalls = ArrayDeque<ToolCallRecord>()

    /**
     * Scope for asynchronous persistence so the synchronous [recordToolCall] path
     * never blocks.
     * Null when no store is configured, so an in-memory-only setup spawns no idle
     * coroutine. If a persistent [store] is supplied without its own [persistScope],
     * a dedicated SupervisorJob is created and kept for the lifetime of the instance.
     */
    private val writeScope = store?.let {
        persistScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    /** Lifetime all-time counters (never roll with the recent-calls window). */
    private var lifetimeTotal: Long = 0L
    private var lifetimeSuccess: Long = 0L
    private var lifetimeFailure: Long = 0L

    // StateFlow seeds (recomputed on every record/reset under [lock], so they
    // never drift from [recentCalls]/[lifetimeTotal]).
    private val _metricsFlow = MutableStateFlow(McpMetricsSnapshot())
    override val metricsFlow: StateFlow<McpMetricsSnapshot> = _metricsFlow.asStateFlow()

    private val _recentCallsFlow = MutableStateFlow<List<ToolCallRecord>>(emptyList())
    override val recentCallsFlow: StateFlow<List<ToolCallRecord>> = _recentCallsFlow.asStateFlow()

    /** Guards mutation of [recentCalls] and the lifetime counters. See [PlatformLock]. */
    private val lock = PlatformLock()

    override fun recordToolCall(
        toolName: String,
        durationMs: Long,
        success: Boolean,
        error: String?,
        result: String?
    ) {
        // Per-call token estimation: ~4 characters per token, measured off the
        // actual response. Results longer than MAX_MEASURED_CHARS are counted as
        // MAX_MEASURED_CHARS characters so the estimate stays bounded.
        val tokenEstimate = when (result) {
            null -> 0
            else -> {
                if (result.length > MAX_MEASURED_CHARS) {
                    // Log the truncation so the capped estimate isn't silently
                    // taken as exact.
                    Logger.w(
                        TAG,
                        "Tool '$toolName' returned ${result.length} chars; " +
                            "truncating to $MAX_MEASURED_CHARS for the token estimate."
                    )
                    // Integer division floors. 4,000 chars gives 1,000 tokens, 3 chars gives 0,
                    // and anything over the cap gives 250,000.
                    MAX_MEASURED_CHARS / 4
                } else {
                    result.length / 4
                }
            }
        }

        // The timestamp is taken before the lock. Under concurrent calls, the order in recentCalls
        // can differ from timestamp order.
        val record = ToolCallRecord(
            toolName = toolName,
            timestamp = Clock.System.now().toEpochMilliseconds(),
            durationMs = durationMs,
            success = success,
            error = error,
            tokenEstimate = tokenEstimate
        )

        // Mutate the rolling window + lifetime counters and recompute the flows
        // atomically, so a concurrent [recordToolCall]/[snapshot]/[reset] can never
        // observe a torn intermediate state. See [PlatformLock].
        lock.acquire()
        try {
            recentCalls.addLast(record)
            lifetimeTotal++
            if (success) lifetimeSuccess++ else lifetimeFailure++

            while (recentCalls.size > MAX_RECENT_CALLS) {
                recentCalls.removeFirst()
            }

            // The window keeps up to 200 calls, but this flow exposes only the newest 100, newest
            // first. With 150 calls held, it lists calls 150 down to 51.
            _recentCallsFlow.value = recentCalls.takeLast(100).reversed()
            _metricsFlow.value = computeSnapshotLocked()
        } finally {
            lock.release()
        }

        // Persistence is launched after the lock is released, so store I/O never runs while the
        // lock is held.
        writeScope?.launch {
            // writeScope is non-null only when store is non-null, so this return is not taken.
            val target = store ?: return@launch
            try {
                target.record(
                    toolName = record.toolName,
                    atEpochMs = record.timestamp,
                    durationMs = record.durationMs,
                    success = record.success,
                    tokenEstimate = record.tokenEstimate.toLong()
                )
            } catch (cancelled: CancellationException) {
                // Preserve coroutine cancellation semantics (do NOT swallow it).
                throw cancelled
            } catch (t: Throwable) {
                // Persistence is best-effort telemetry — a store failure must never
                // crash the process.
                Logger.w(TAG, "Failed to persist tool call '${record.toolName}'", t)
            }
        }
    }

    override fun reset() {
        // Drop BOTH the rolling window and the lifetime counters so
        // [snapshot]/[metricsFlow] derive from the cleared state. Without resetting
        // the lifetime counters, [computeSnapshotLocked] would recompute from the
        // old lifetime totals and a reset would report the previous totals.
        // Cleared under the same [lock] as [recordToolCall], so a reset can't
        // interleave with an in-flight record and leave metricsFlow briefly stale.
        lock.acquire()
        try {
            recentCalls.clear()
            lifetimeTotal = 0L
            lifetimeSuccess = 0L
            lifetimeFailure = 0L
            // A reset publishes the default snapshot rather than calling computeSnapshotLocked.
            // startTime is not reset, so the next record reports uptime measured from construction
            // again.
            _metricsFlow.value = McpMetricsSnapshot()
            _recentCallsFlow.value = emptyList()
        } finally {
            lock.release()
        }

        // Also wipe the persisted ledger via the store's public write API, so
        // lifetimeSnapshot() reflects the same reset as the in-memory counters.
        writeScope?.launch {
            val target = store ?: return@launch
            try {
                target.clear()
            } catch (cancelled: CancellationException) {
                // Preserve coroutine cancellation semantics (do NOT swallow it).
                throw cancelled
            } catch (t: Throwable) {
                Logger.w(TAG, "Failed to clear the persisted tool-call ledger", t)
            }
        }
    }

    override suspend fun lifetimeSnapshot(): McpLifetimeSnapshot? {
        // Null here means no store is configured. Null is also returned when reading fails, and
        // callers cannot tell the two apart.
        val target = store ?: return null
        // Fetch both aggregates first, then do the arithmetic in one protected block
        // so any failure (store read, window, divide) yields null instead of
        // throwing out of a public suspend function.
        return try {
            val totals = target.stats(0) ?: return null
            val perToolRows = target.perTool(0)
            val totalCalls = totals.totalCalls
            val successfulCalls = totals.successCalls
            val failedCalls = totals.totalCalls - totals.successCalls
            val overallSuccessRate = if (totals.totalCalls == 0L) 0.0 else totals.successCalls.toDouble() / totals.totalCalls
            // Integer division floors the average. 1,000 ms over 3 calls gives 333.
            val avgLatencyMs = if (totals.totalCalls == 0L) 0L else totals.totalDurationMs / totals.totalCalls

            // If two rows share a tool name, associate keeps the last one.
            val perTool = perToolRows.associate { row ->
                val failures = row.calls - row.successes
                row.toolName to ToolMetricsSummary(
                    toolName = row.toolName,
                    callCount = row.calls.toInt(),
                    successCount = row.successes.toInt(),
                    failureCount = failures.toInt(),
                    avgLatencyMs = if (row.calls == 0L) 0L else row.totalDurationMs / row.calls,
                    p95LatencyMs = 0L,
                    maxLatencyMs = row.maxDurationMs,
                    minLatencyMs = row.minDurationMs,
                    totalTokenEstimate = row.totalTokenEstimate,
                    errorRate = if (row.calls == 0L) 0.0 else failures.toDouble() / row.calls
                )
            }

            McpLifetimeSnapshot(
                totalCalls = totalCalls,
                totalSuccesses = successfulCalls,
                totalFailures = failedCalls,
                successRate = overallSuccessRate,
                avgLatencyMs = avgLatencyMs,
                toolMetrics = perTool,
                since = totals.firstCallAt,
                hasLatencyDistribution = false
            )
        } catch (cancelled: CancellationException) {
            // Preserve coroutine cancellation semantics (do NOT swallow it).
            throw cancelled
        } catch (t: Throwable) {
            // Return null instead of throwing.
            Logger.w(TAG, "Failed to read the persisted tool-call ledger", t)
            null
        }
    }

    override fun snapshot(): McpMetricsSnapshot {
        lock.acquire()
        try {
            // Recomputed on each call, so uptimeMs is current. The value held by metricsFlow keeps
            // the uptime from the last record or reset.
            return computeSnapshotLocked()
        } finally {
            lock.release()
        }
    }

    override fun snapshotJson(): String {
        // Goes through snapshot(), so the encoding reflects a consistent state taken under the
        // lock.
        return Json.encodeToString(McpMetricsSnapshot.serializer(), snapshot())
    }

    // ------------------------------------------------------------------
    // Internal computation
    // ------------------------------------------------------------------

    /** Linearly-interpolated percentile (0..100) over an ascending-sorted list of values. */
    private fun percentile(sorted: List<Long>, pct: Double): Long {
        if (sorted.isEmpty()) return 0L
        // Rank is size * pct / 100 with no minus-one offset, and both indexes are clamped into
        // range. For 30 values at 95, rank is 28.5, so the result is the midpoint of sorted[28]
        // and sorted[29]. With 20 or fewer values at 95, both indexes clamp to the last element,
        // so the maximum is returned.
        val rank = sorted.size.toDouble() * pct / 100.0
        val lo = rank.toInt().coerceIn(0, sorted.size - 1)
        val hi = (lo + 1).coerceIn(0, sorted.size - 1)
        val frac = rank - lo
        val v = sorted[lo].toDouble() * (1 - frac) + sorted[hi].toDouble() * frac
        return v.toLong()
    }

    /**
     * Recompute the full snapshot from the rolling window + lifetime counters.
     *
     * `MUST be called with [lock] held` — it reads [recentCalls] and the lifetime
     * counters, which only [recordToolCall]/[reset] mutate under the same lock.
     *
     * Success rate and the headline counters are lifetime-accurate, but the
     * per-tool aggregates (latency average/percentiles, min/max, failure rate,
     * token estimate) are computed from the bounded rolling [recentCalls] window,
     * NOT from lifetime data — so they reflect only the last [MAX_RECENT_CALLS]
     * calls and will drift from the lifetime picture once the window rolls.
     */
    private fun computeSnapshotLocked(): McpMetricsSnapshot {
        // The window is empty only when there have been no records since construction or the last
        // reset. Every record adds an entry, and trimming never drops below 200. So the lifetime
        // counters are also zero here.
        if (recentCalls.isEmpty()) {
            return McpMetricsSnapshot(uptimeMs = uptimeMs())
        }

        val successRate = if (lifetimeTotal == 0L) 0.0 else lifetimeSuccess.toDouble() / lifetimeTotal
        // The average latency comes from the rolling window, while the success rate above uses
        // lifetime counters.
        val avgDuration = recentCalls.map { it.durationMs }.average().toLong()

        val grouped = recentCalls.groupBy { it.toolName }

        val avgPerTool = grouped.mapValues { (_, calls) ->
            calls.map { it.durationMs }.average().toLong()
        }

        val toolMetrics = grouped.mapValues { (name, calls) ->
            val durations = calls.map { it.durationMs }.sorted()
            val successful = calls.count { it.success }
            ToolMetricsSummary(
                toolName = name,
                callCount = calls.size,
                successCount = successful,
                failureCount = calls.size - successful,
                avgLatencyMs = durations.average().toLong(),
                p95LatencyMs = percentile(durations, 95.0),
                maxLatencyMs = durations.lastOrNull() ?: 0L,
                minLatencyMs = durations.firstOrNull() ?: 0L,
                totalTokenEstimate = calls.sumOf { it.tokenEstimate.toLong() },
                errorRate = if (calls.isEmpty()) 0.0 else (calls.size - successful).toDouble() / calls.size
            )
        }

        return McpMetricsSnapshot(
            totalCalls = lifetimeTotal.toInt(),
            totalSuccesses = lifetimeSuccess.toInt(),
            totalFailures = lifetimeFailure.toInt(),
            successRate = successRate,
            avgLatencyMs = avgDuration,
            avgLatencyPerTool = avgPerTool,
            toolMetrics = toolMetrics,
            uptimeMs = uptimeMs()
        )
    }

    /**
     * Based on the system wall clock, so it follows changes to that clock.
     */
    private fun uptimeMs(): Long = Clock.System.now().toEpochMilliseconds() - startTime

    private companion object {
        const val TAG = "McpMetrics"

        /** Size of the rolling window of recent calls kept in memory. */
        const val MAX_RECENT_CALLS = 200

        /**
         * Upper bound on result characters fed into the ~4-chars-per-token estimate.
         * Longer results are counted as this many characters, capping a single
         * call's estimate at 250,000 tokens.
         */
        const val MAX_MEASURED_CHARS = 1_000_000
    }
}
