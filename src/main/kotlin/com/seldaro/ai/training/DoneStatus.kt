/*
 * Maps a done event's three final statuses to their wire strings; fromWire is case-sensitive, so
 * "Succeeded" gives null.
 */
package com.seldaro.ai.training

/** The final status a trainer reports in its `done` event. */
enum class DoneStatus(val wire: String) {
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    CANCELLED("cancelled");

    companion object {
        /** Exact match on the wire value; null for null or unknown input. */
        fun fromWire(value: String?): DoneStatus? = entries.firstOrNull { it.wire == value }
    }
}
