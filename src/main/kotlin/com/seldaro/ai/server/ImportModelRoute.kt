package com.seldaro.ai.server

import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Starts a model import from the path named in the request body and answers `202 Accepted`
 * with the start result. A blank path is rejected before any work starts.
 */
suspend fun RoutingContext.importModelRoute(
    limits: TrainingRouteLimits,
    controller: TrainingController?,
) {
    // The controller is required before the body is read.
    val ctl = controller.requireController()
    val body = call.readJsonObject(limits.jsonBodyCapBytes)
    val request = decodeTrainingBody(ModelImportRequest.serializer(), body, "import")
    // A blank or whitespace-only path is rejected here, before importModel is called, so it never
    // starts a job.
    if (request.path.isBlank()) {
        throw TrainingHttp.invalid("'path' must name a file or directory on this host")
    }
    call.respondTraining(HttpStatusCode.Accepted, StartResult.serializer(), ctl.importModel(request).withUrls())
}
