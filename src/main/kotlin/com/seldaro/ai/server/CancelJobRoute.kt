package com.seldaro.ai.server

import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.StopMode
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * POST handler: asks the job to stop in the body's `mode` (`checkpoint` when absent), on behalf of
 * the `X-Seldaro-Client` label, and responds with the job state.
 */
internal suspend fun TrainingController.cancelJobRoute(post: RoutingContext, limits: TrainingRouteLimits) {
    val id = jobIdParam(post.call)
    val body = readJsonObject(post.call, limits.jsonBodyCapBytes, allowEmpty = true)
    val wire = (body["mode"] as? JsonPrimitive)?.contentOrNull
    val mode = if (wire == null) StopMode.CHECKPOINT
    else StopMode.fromWire(wire) ?: throw TrainingHttp.invalid("'mode' must be 'checkpoint' or 'now'")
    respondTrainingObject(post.call, HttpStatusCode.OK, stateBody(cancel(id, mode, TrainingHttp.clientOf(post.call))))
}

/** POST handler: resumes a job, with the body's batch overrides if any, and responds 202 with the start result. */
internal suspend fun TrainingController.resumeJobRoute(post: RoutingContext, limits: TrainingRouteLimits) {
    val id = jobIdParam(post.call)
    val body = readJsonObject(post.call, limits.jsonBodyCapBytes, allowEmpty = true)
    val overrides = decodeTrainingBody(ResumeOverrides.serializer(), body, "resume").takeUnless { it.isEmpty() }
    respondTraining(post.call, HttpStatusCode.Accepted, StartResult.serializer(), withUrls(resume(id, overrides)))
}
