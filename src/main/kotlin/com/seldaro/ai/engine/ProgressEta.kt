package com.seldaro.ai.engine

/**
 * Turns raw transfer numbers into a remaining-time estimate purely in terms
 * of the CURRENT session's measured throughput: work remaining divided by
 * work done this session per elapsed millisecond.
 *
 * Dividing REMAINING units by THIS session's rate stays correct when a
 * download resumes from a partial file, and needs no knowledge of what was
 * resumed beyond the session's starting offset.
 *
 * The displayed value can additionally be clamped so it only ever counts
 * DOWN (see [clampMonotonic]).
 */
object ProgressEta {

    /** Sentinel for "no estimate available". */
    const val UNKNOWN: Long = -1L

    /**
     * Estimated milliseconds until a transfer of [unitsRemaining] finishes,
     * derived from [unitsThisSession] moved over [elapsedMs]. Returns:
     *  - `0` when nothing remains (treat any overshoot as done),
     *  - `-1` ([UNKNOWN]) when no rate has been measured yet or the result
     *    is not finite,
     *  - otherwise the estimate, coerced to be non-negative.
     */
    fun transferEtaMillis(unitsThisSession: Long, unitsRemaining: Long, elapsedMs: Long): Long {
        if (unitsRemaining <= 0L) return 0L
        // Before this session has moved anything there is no rate to divide by.
        if (unitsThisSession <= 0L || elapsedMs <= 0L) return UNKNOWN // no measured rate yet
        val unitsPerMs = unitsThisSession.toDouble() / elapsedMs.toDouble()
        if (unitsPerMs <= 0.0) return UNKNOWN
        // Example: 500 units over 1000 ms is 0.5 units/ms, so 2000 remaining takes 4000 ms.
        val etaMs = unitsRemaining.toDouble() / unitsPerMs
        if (!etaMs.isFinite()) return UNKNOWN
        return etaMs.toLong().coerceAtLeast(0L)
    }

    /**
     * Download-specific convenience: remaining = [totalBytes] − [downloadedBytes],
     * throughput = session delta (downloaded − [resumeFromBytes]) over [elapsedMs].
     * [resumeFromBytes] is the pickup offset for this session — 0 for a fresh start.
     */
    fun downloadEtaMillis(resumeFromBytes: Long, downloadedBytes: Long, totalBytes: Long, elapsedMs: Long): Long {
        // A zero or negative total means the size was never reported.
        if (totalBytes <= 0L) return UNKNOWN // unknown size — no estimate possible
        // Example: resumed at 600, now at 700 after 1000 ms, total 1000. Rate is 100 per 1000 ms
        // and 300 remain, so 3000 ms. Counting the resumed 600 as this session's work would give
        // 700 per 1000 ms and an estimate that is far too short.
        return transferEtaMillis(
            unitsThisSession = downloadedBytes - resumeFromBytes,
            unitsRemaining = totalBytes - downloadedBytes,
            elapsedMs = elapsedMs,
        )
    }

    /**
     * Estimated remaining seconds for a job that has only reported [fraction]
     * (0..1) progress. At fraction p over t ms elapsed the job is roughly
     * t/p total, so remaining ≈ t·(1/p − 1).
     * Returns [UNKNOWN] when the fraction is missing/zero or elapsed time is
     * non-positive (nothing measured yet).
     */
    fun fractionEtaSeconds(fraction: Float, elapsedMs: Long): Long {
        if (fraction.isNaN() || fraction <= 0f || elapsedMs <= 0L) return UNKNOWN
        // Fractions above 1 count as finished, so the result is 0.
        val clamped = fraction.coerceAtMost(1f)
        // Example: 0.25 done after 30,000 ms means 120,000 ms total, so 90,000 ms (90 s) remain.
        val totalMs = elapsedMs.toDouble() / clamped
        if (!totalMs.isFinite()) return UNKNOWN
        val remainingMs = totalMs - elapsedMs.toDouble()
        // Truncates to whole seconds.
        return (remainingMs / 1000.0).toLong().coerceAtLeast(0L)
    }

    /**
     * Keeps a displayed estimate from ticking upward. An [UNKNOWN] candidate
     * holds the previous value; an [UNKNOWN] previous value takes the
     * candidate; otherwise the smaller of the two wins.
     */
    fun clampMonotonic(previousSec: Long, candidateSec: Long): Long = when {
        candidateSec < 0L -> previousSec
        previousSec < 0L -> candidateSec // first/restart value
        else -> minOf(previousSec, candidateSec) // only ever count DOWN
    }

    /**
     * Compact, honest human formatting for a remaining-time estimate. [secs] < 0
     * (i.e. [UNKNOWN]) renders as "estimating…", never a bogus number.
     */
    fun format(secs: Long): String = when {
        secs < 0L -> "estimating…"
        secs < 60L -> "${secs}s remaining"
        // Example: 125 s gives "2m 5s remaining"; 3725 s falls to the next branch as "1h 2m", with
        // seconds dropped.
        secs < 3600L -> "${secs / 60}m ${secs % 60}s remaining"
        else -> "${secs / 3600}h ${(secs % 3600) / 60}m remaining"
    }
}
