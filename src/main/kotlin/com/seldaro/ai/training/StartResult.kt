/*
 * Holds the serializable reply to starting a training job; the companion builds it from a job id
 * and derives both paths from that id.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply to starting a training job, with the job's stream and event paths. */
@Serializable
data class StartResult(
    @SerialName("job_id") val jobId: String,
    val state: JobState,
    val replayed: Boolean = false,
    @SerialName("stream_url") val streamUrl: String? = null,
    @SerialName("events_url") val eventsUrl: String? = null,
) {
    companion object {
        /**
         * The idempotent flag is stored as replayed; for job id abc the paths become
         * /v1/train/jobs/abc/stream and /v1/train/jobs/abc/events.
         */
        fun forJob(jobId: String, state: JobState, idempotent: Boolean = false): StartResult =
            StartResult(
                jobId,
                state,
                idempotent,
                "/v1/train/jobs/$jobId/stream",
                "/v1/train/jobs/$jobId/events",
            )
    }
}
