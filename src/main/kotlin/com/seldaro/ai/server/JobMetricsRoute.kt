package com.seldaro.ai.server

import com.seldaro.ai.training.MetricSeries
import com.seldaro.ai.training.TrainingController
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** Responds with the job's metric points after `after_step`, at most `max_points` of them. */
internal suspend fun TrainingController.jobMetricsRoute(context: RoutingContext) {
    val id = jobIdParam(context.call)
    val afterStep = longQuery(context.call, "after_step", -1, -1, Long.MAX_VALUE)
    val maxPoints = longQuery(
        context.call, "max_points",
        TrainingHttp.DEFAULT_METRIC_POINTS.toLong(), 1, TrainingHttp.MAX_METRIC_POINTS.toLong(),
    )
    respondTraining(context.call, HttpStatusCode.OK, MetricSeries.serializer(), metrics(id, afterStep, maxPoints.toInt()))
}

/** Responds with the last `tail` lines of the job's log as plain text. */
internal suspend fun TrainingController.jobLogsRoute(context: RoutingContext) {
    val id = jobIdParam(context.call)
    val tail = longQuery(context.call, "tail", TrainingHttp.DEFAULT_LOG_TAIL.toLong(), 1, TrainingHttp.MAX_LOG_TAIL.toLong())
    context.call.respondText(logs(id, tail.toInt()), ContentType.Text.Plain, HttpStatusCode.OK)
}
