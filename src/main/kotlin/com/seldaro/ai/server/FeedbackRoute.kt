/*
 * Turns a JSON request body into one stored feedback sample for the model named in the path, then
 * replies with the id the controller returns. The body is read under the configured byte cap and
 * normalized, and every validation failure is thrown as a TrainingHttp error before anything is
 * recorded.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.Verdict
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Feedback route: records one rating from the request body as a dataset sample for the
 * model named in the path, and answers with the stored sample's id.
 */
internal suspend fun RoutingContext.handleFeedback(limits: TrainingRouteLimits, controller: TrainingController?) {
    val training = requireController(controller)
    val currentModel = call.modelIdParam()
    val body = decodeTrainingBody(
        FeedbackBody.serializer(),
        call.readJsonObject(limits.jsonBodyCapBytes),
        "feedback",
    )
    // A missing verdict stays null, while a present one is trimmed and lowercased first, so casing
    // and surrounding spaces never cause a rejection.
    val verdict = body.verdict?.let { raw ->
        Verdict.fromWire(raw.trim().lowercase()) ?: throw TrainingHttp.invalid("'verdict' must be \"good\" or \"bad\"")
    }
    // An absent, blank or unlisted source is recorded as "api" instead of being rejected.
    val source = body.source?.trim()?.lowercase()?.takeIf { it in FEEDBACK_SOURCES } ?: "api"
    if (body.prompt.isEmpty()) {
        throw TrainingHttp.invalid("'prompt' must hold at least one message")
    }
    // Blank compare-model and job ids are stored as null.
    val sample = ModelTestSample(
        modelId = currentModel,
        compareModelId = body.compareModelId?.trim()?.takeIf { it.isNotEmpty() },
        jobId = body.jobId?.trim()?.takeIf { it.isNotEmpty() },
        source = source,
        prompt = body.prompt,
        output = body.output,
        verdict = verdict,
        correction = body.correction,
    )
    val recorded = training.recordFeedback(sample)
    call.respondTrainingObject(HttpStatusCode.OK, buildJsonObject { put("id", recorded) })
}
