/*
 * Models what a job's event feed delivers: metric points, log lines, state changes with an
 * optional error, and an end marker.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint

/** One change of a job, as the engine's event feed carries it. */
sealed interface JobEvent {
    data class Metric(val point: MetricPoint) : JobEvent
    data class Log(val line: String) : JobEvent
    data class State(val state: JobState, val error: String? = null) : JobEvent
    /**
     * Carries no data, so one instance stands for the end of every feed.
     */
    data object End : JobEvent
}
