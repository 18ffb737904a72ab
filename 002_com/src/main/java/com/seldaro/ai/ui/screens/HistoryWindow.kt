/*
 * Defines the selectable history time windows, each pairing a display label with a since-argument
 * string, null for all time.
 */
package com.seldaro.ai.ui.screens

internal enum class HistoryWindow(val label: String, val sinceArg: String?) {
    LastMonth("30 days", "30.days.ago"),
    LastQuarter("90 days", "90.days.ago"),
    LastYear("1 year", "1.year.ago"),
    AllTime("All time", null),
}
