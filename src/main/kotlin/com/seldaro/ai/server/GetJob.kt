package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingJobDetail

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Responds with the job's [TrainingJobDetail], or throws [jobNotFound] if the controller has no
 * such job.
 */
internal suspend fun TrainingController.getJob(context: RoutingContext) {
    val id = jobIdParam(context.call)
    // A null from the controller means an unknown id and becomes a not-found error, not an empty
    // body.
    val detail = get(id) ?: throw jobNotFound(id)
    respondTraining(context.call, HttpStatusCode.OK, TrainingJobDetail.serializer(), detail)
}
