/*
 * Handles a job-deletion request by taking the job id from the call and reading an optional JSON
 * body within the size cap. It then asks the controller to delete the job, and either throws a
 * conflict error or replies with a JSON confirmation.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** POST handler: deletes a job. When the controller refuses the delete, fails
 *  with `job_not_settled` and a 409 status instead of reporting a deletion. */
internal suspend fun TrainingController.deleteJobRoute(
    post: RoutingContext,
    limits: TrainingRouteLimits,
) {
    val id = jobIdParam(post.call)
    // The parsed body is discarded, and an empty body is accepted.
    readJsonObject(post.call, limits.jsonBodyCapBytes, allowEmpty = true)
    // A false result stops the request with a 409 error, so no confirmation is sent.
    if (!delete(id)) {
        throw TrainingException(
            code = "job_not_settled",
            message = "job $id could not be deleted in its current state",
            hint = FailureCodes.remedy("job_not_settled"),
            retryable = false,
            status = HttpStatusCode.Conflict.value,
        )
    }
    respondTrainingObject(
        post.call,
        HttpStatusCode.OK,
        buildJsonObject {
            put("job_id", id)
            put("deleted", true)
        },
    )
}
