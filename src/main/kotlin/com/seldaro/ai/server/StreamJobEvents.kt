package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController

import io.ktor.server.routing.RoutingContext

/**
 * Streams a job's events as Server-Sent Events, resuming after the position given by
 * [TrainingSse.resumeAfter]. The streaming logic lives in [TrainingSse.stream].
 */
internal suspend fun TrainingController.streamJobEvents(context: RoutingContext, limits: TrainingRouteLimits) {
    val id = jobIdParam(context.call)
    // The same resume position is used for both the probe and the stream, so both start after the
    // same event.
    val after = TrainingSse.resumeAfter(context.call)
    // Fetch one event first so an unknown job fails as a normal error response before streaming starts.
    eventsPage(id, after, 0, 1)
    TrainingSse.stream(context.call, this, id, after, limits)
}
