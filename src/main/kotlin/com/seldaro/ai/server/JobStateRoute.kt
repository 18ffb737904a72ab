package com.seldaro.ai.server

import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.JobSnapshot
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.first

/** Responds with the job's current [JobSnapshot]: the first one its observe flow publishes. */
internal suspend fun TrainingController.jobStateRoute(context: RoutingContext) {
    val id = jobIdParam(context.call)
    respondTraining(context.call, HttpStatusCode.OK, JobSnapshot.serializer(), observe(id).first())
}

/**
 * Waits until the job has an event after `after_seq`, or `timeout` seconds have passed, and
 * responds with that page of at most one event. `timeout` is clamped to [0,25].
 */
internal suspend fun TrainingController.waitJobRoute(context: RoutingContext) {
    val id = jobIdParam(context.call)
    val after = longQuery(context.call, "after_seq", 0, 0, Long.MAX_VALUE)
    val timeout = longQuery(context.call, "timeout", TrainingHttp.MAX_WAIT_SECONDS, 0, TrainingHttp.MAX_WAIT_SECONDS)
    respondTraining(context.call, HttpStatusCode.OK, EventsPage.serializer(), eventsPage(id, after, timeout * 1000, 1))
}
