/*
 * Names the columns of per-tool call statistics, each with its header label.
 */
package com.seldaro.ai.ui.screens

enum class ToolColumn(
    val label: String,
) {
    NAME(
        label = "Tool"
    ),

    TOTAL_CALLS(
        label = "Calls"
    ),

    AVG_LATENCY(
        label = "Avg Latency"
    ),

    P95_LATENCY(
        label = "P95 Latency"
    ),

    ERROR_RATE(
        label = "Error Rate"
    ),
}
