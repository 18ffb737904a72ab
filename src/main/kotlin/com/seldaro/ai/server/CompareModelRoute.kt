package com.seldaro.ai.server

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Starts a comparison of registry models described by the request body and answers
 * `202 Accepted` with the start result.
 */
suspend fun RoutingContext.compareModelRoute(
    limits: TrainingRouteLimits,
    controller: TrainingController?,
) {
    val ctl = controller.requireController()
    // The body read is capped at jsonBodyCapBytes.
    val body = call.readJsonObject(limits.jsonBodyCapBytes)
    val request = decodeTrainingBody(CompareRequest.serializer(), body, "compare")
    // Unlike import, no field is checked here; the decoded request goes straight to compare.
    call.respondTraining(HttpStatusCode.Accepted, StartResult.serializer(), ctl.compare(request).withUrls())
}
