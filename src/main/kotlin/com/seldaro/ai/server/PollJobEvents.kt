package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.EventsPage

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Long-polls a job's events after `after` (a `seq`), waiting up to `wait` seconds and returning at
 * most `max` events. `wait` is clamped to [0,25] and `max` to [1,200] — never trust a client to
 * bound server-side blocking.
 */
internal suspend fun TrainingController.pollJobEvents(context: RoutingContext) {
    val id = jobIdParam(context.call)
    val after = longQuery(context.call, "after", 0, 0, Long.MAX_VALUE)
    val wait = longQuery(context.call, "wait", 0, 0, 25)
    val max = longQuery(context.call, "max", 200, 1, 200)
    // wait is in seconds and the controller takes milliseconds: wait=25 becomes 25000. max is at
    // most 200, so toInt() is lossless.
    val page = eventsPage(id, after, wait * 1000, max.toInt())
    respondTraining(context.call, HttpStatusCode.OK, EventsPage.serializer(), page)
}
