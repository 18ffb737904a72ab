package com.seldaro.ai.server

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.RemoveOutcome
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Removes a local model.
 *
 * When the controller refuses the removal, the reply carries the failure code
 * (`model_in_use` unless the outcome names another) and `loaded_by`, the
 * holder reported by the outcome or, failing that, by the inference router.
 */
internal suspend fun RoutingContext.removeModelRoute(
    limits: TrainingRouteLimits,
    router: InferenceRouter?,
    controller: TrainingController?,
) {
    val c = requireController(controller)
    val id = call.modelIdParam()
    // The parsed body is discarded, but it is read against the size cap before anything is
    // removed.
    call.readJsonObject(limits.jsonBodyCapBytes, true)

    val outcome = c.removeModel(id)
    if (outcome.removed) {
        call.respondTraining(HttpStatusCode.OK, RemoveOutcome.serializer(), outcome)
        return
    }
    // A refusal that carries no code is reported as model_in_use.
    val code = outcome.code ?: "model_in_use"
    // The router is asked only when the outcome names no holder. If neither knows, loaded_by is
    // sent as JSON null.
    val loadedBy = outcome.loadedBy ?: router.loadedBy(id)
    // Codes missing from FailureCodes.ALL answer 409 Conflict.
    call.respondTrainingError(
        status = HttpStatusCode.fromValue(FailureCodes.ALL[code]?.httpStatus ?: HttpStatusCode.Conflict.value),
        code = code,
        message = outcome.message ?: "$id was not removed ($code)",
        extras = mapOf("loaded_by" to (loadedBy?.let(::JsonPrimitive) ?: JsonNull)),
    )
}
