package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/** POST handler: retries a job's registration and responds with the job state. */
internal suspend fun TrainingController.retryRegistrationRoute(
    post: RoutingContext,
    limits: TrainingRouteLimits,
) {
    // A malformed id fails here, before the request body is read.
    val id = jobIdParam(post.call)
    // Read only to apply the size cap; the result is discarded, and an empty body is allowed.
    readJsonObject(post.call, limits.jsonBodyCapBytes, allowEmpty = true)
    respondTrainingObject(post.call, HttpStatusCode.OK, stateBody(retryRegistration(id)))
}
