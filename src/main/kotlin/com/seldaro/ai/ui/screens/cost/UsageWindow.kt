package com.seldaro.ai.ui.screens.cost

/** Display window for the Cost & Metrics dashboard. */
enum class UsageWindow(val label: String, val word: String) {
    DAY("24h", "today"),
    WEEK("7d", "this week"),
    MONTH("30d", "this month"),
    ALL("All", "all time");

    /** Lower bound (epoch millis) of the window, or 0 for all time. */
    fun sinceMillis(now: Long): Long = when (this) {
        DAY -> now - 86_400_000L
        WEEK -> now - 604_800_000L
        // A fixed 30 days (30 × 86_400_000 ms), not a calendar month.
        MONTH -> now - 2_592_000_000L
        ALL -> 0L
    }
}
