package com.seldaro.ai.viewmodel

import kotlin.text.padStart

/**
 * Pure display formatters: straight units and deterministic output with no
 * locale dependence.
 */
object WizardFormat {
    /** "4.2 GB", "312 MB", "0 MB" — one decimal under 10, integral above. */
    fun gib(bytes: Long): String {
        if (bytes <= 0) return "0 MB"
        // Binary units: 2^30 bytes per "GB", 2^20 per "MB".
        val gib = bytes.toDouble() / 1_073_741_824L
        return when {
            gib >= 10 -> "${gib.toLong()} GB"
            gib >= 1 -> {
                // Truncates rather than rounds: 1.99 GiB gives 19 tenths, shown as "1.9 GB".
                val tenths = (gib * 10).toLong()
                "${tenths / 10}.${tenths % 10} GB"
            }
            else -> "${bytes / 1_048_576} MB"
        }
    }

    /** "70B", "460M", "1.5B" — plain counts. */
    fun params(count: Long): String = when {
        count >= 10_000_000_000L -> "${count / 1_000_000_000}B"
        // Truncated to one decimal: 1_530_000_000 gives 15, shown as "1.5B".
        count >= 1_000_000_000L -> "${(count / 100_000_000) / 10}.${(count / 100_000_000) % 10}B"
        count >= 1_000_000L -> "${count / 1_000_000}M"
        else -> count.toString()
    }

    /** "3h 12m", "46m 05s", "42s" — em dash when unknown. */
    fun duration(seconds: Long): String = when {
        seconds < 0 -> "—"
        seconds / 3600 > 0 -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
        // Seconds are zero-padded: 2765 shows as "46m 05s".
        seconds / 60 > 0 -> "${seconds / 60}m ${(seconds % 60).toString().padStart(2, '0')}s"
        else -> "${seconds}s"
    }

    /** "0.8721" — loss to four decimals, deterministic (round-half-even at the 5th place). */
    fun loss(value: Double?): String {
        if (value == null || value.isNaN()) return "—"
        // kotlin.math.round rounds half to even. -0.00004 scales to 0 and prints "0.0000" with no
        // sign.
        val scaled = kotlin.math.round(value * 10_000.0).toLong()
        val sign = if (scaled < 0) "-" else ""
        val abs = kotlin.math.abs(scaled)
        return "$sign${abs / 10_000}.${(abs % 10_000).toString().padStart(4, '0')}"
    }

    /** "−14%" / "+9%" — delta against the baseline, null when there is none. */
    fun deltaPct(now: Double?, base: Double?): String? {
        if (now == null || base == null || base == 0.0) return null
        val pct = kotlin.math.round(((now - base) / base) * 100).toLong()
        // A zero change prints "−0%" with a U+2212 minus, not a hyphen.
        return if (pct <= 0) "−${kotlin.math.abs(pct)}%" else "+$pct%"
    }
}
