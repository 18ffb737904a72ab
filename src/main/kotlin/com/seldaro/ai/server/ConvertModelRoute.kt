package com.seldaro.ai.server

import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Starts converting the registry model named by `{id}` into the requested artifacts and answers
 * `202 Accepted` with the start result. The request body may be empty.
 */
suspend fun RoutingContext.convertModelRoute(
    registry: LocalModelRegistry?,
    limits: TrainingRouteLimits,
    controller: TrainingController?,
) {
    val ctl = controller.requireController()
    val id = call.modelIdParam()
    // The `true` flag lets an empty body through, as the route allows; artifacts must still be
    // non-empty after decoding.
    val body = decodeTrainingBody(
        ConvertBody.serializer(),
        call.readJsonObject(limits.jsonBodyCapBytes, true),
        "convert",
    )
    if (body.artifacts.isEmpty()) {
        throw TrainingHttp.invalid("'artifacts' must name at least one artifact")
    }
    // When a registry is present, the source must be a registered HF directory; otherwise a 409.
    registry?.let {
        val rec = it.requireRecord(id)
        // Any kind other than MERGED_HF answers 409 rather than 400, because the body is valid but
        // the stored record conflicts.
        if (rec.kind != ModelKind.MERGED_HF) {
            throw TrainingException(
                code = "registry_kind_mismatch",
                message = "${rec.id} is a ${rec.kind.wire}; only an HF directory (merged_hf) can be converted",
                hint = "convert the HF checkpoint it came from, or import one with `model import --convert`",
                retryable = false,
                status = HttpStatusCode.Conflict.value,
            )
        }
    }
    // The model id comes from the path, not the body.
    val request = ConvertModelRequest(modelId = id, artifacts = body.artifacts, verify = body.verify)
    call.respondTraining(HttpStatusCode.Accepted, StartResult.serializer(), ctl.convertModel(request).withUrls())
}
