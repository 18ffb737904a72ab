/*
 * Lists a training job's lifecycle states. Each constant's SerialName equals its wire value, so
 * JSON serialization and fromWire agree. Only SUCCEEDED, FAILED and CANCELLED are terminal, so
 * INTERRUPTED and STOPPING still count as live.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The lifecycle state of a training job, with its wire value. */
@Serializable
enum class JobState(val wire: String) {
    @SerialName("queued") QUEUED("queued"),
    @SerialName("starting") STARTING("starting"),
    @SerialName("running") RUNNING("running"),
    @SerialName("stopping") STOPPING("stopping"),
    @SerialName("finalizing") FINALIZING("finalizing"),
    @SerialName("interrupted") INTERRUPTED("interrupted"),
    @SerialName("succeeded") SUCCEEDED("succeeded"),
    @SerialName("failed") FAILED("failed"),
    @SerialName("cancelled") CANCELLED("cancelled");

    /** True once the job can no longer change state. */
    val terminal: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    /**
     * Same value as terminal under a second name.
     */
    val isTerminal: Boolean get() = terminal

    companion object {
        /** Exact match on the wire value; null for null or unknown input. */
        fun fromWire(value: String?): JobState? = entries.firstOrNull { it.wire == value }
    }
}
