/*
 * Handles an export retry by taking the job id from the call and reading and discarding an
 * optional JSON body under the size cap. It then responds 202 with the controller's StartResult
 * after passing it through withUrls.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/** POST handler: retries a job's export and responds 202 with the start result. */
internal suspend fun TrainingController.retryExportRoute(
    post: RoutingContext,
    limits: TrainingRouteLimits,
) {
    val id = jobIdParam(post.call)
    readJsonObject(post.call, limits.jsonBodyCapBytes, allowEmpty = true)
    respondTraining(
        post.call,
        HttpStatusCode.Accepted,
        StartResult.serializer(),
        withUrls(retryExport(id)),
    )
}
