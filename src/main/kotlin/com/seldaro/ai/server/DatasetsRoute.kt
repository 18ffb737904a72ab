/*
 * Answers with 200 and the controller's datasets wrapped in a DatasetsBody, reading nothing from
 * the request.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Lists the datasets known to the controller.
 */
internal suspend fun TrainingController.respondDatasets(ctx: RoutingContext) {
    ctx.call.respondTraining(HttpStatusCode.OK, DatasetsBody.serializer(), DatasetsBody(datasets()))
}
