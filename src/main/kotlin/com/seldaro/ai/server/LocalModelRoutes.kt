/*
 * Serves three read-only GET routes over local models and training feedback. The list and detail
 * routes refresh or look up records in the registry and stamp each one with the backend the router
 * reports as having it loaded. The feedback route goes only to the training controller. Registry
 * and controller may both be null, and a route fails only when it actually needs the missing one.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.trainingJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonObject

/** Read-only views over the internal [LocalModelRegistry]. */
internal fun Route.installLocalModelRoutes(registry: LocalModelRegistry?, router: InferenceRouter, controller: TrainingController?) {
    // The null check runs per request, not at install time, so the routes are still registered
    // when nothing is configured.
    fun requireRegistry(): LocalModelRegistry =
        checkNotNull(registry) { "local model registry is not configured" }

    fun requireController(): TrainingController =
        checkNotNull(controller) { "training controller is not configured" }

    // Fills in which backend currently has the model loaded, if any.
    suspend fun withLoadedBy(record: LocalModelRecord): LocalModelRecord =
        record.copy(loadedBy = router.loadedBy(record.id))

    get(LOCAL_MODELS) {
        val reg = requireRegistry()
        // A blank or whitespace-only kind counts as no filter. Otherwise, for example, " Chat " is
        // trimmed and lowercased to "chat" before matching wire names.
        val kind = call.request.queryParameters["kind"]?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            ModelKind.entries.firstOrNull { it.wire == raw.lowercase() }
                ?: throw TrainingHttp.invalid("unknown model kind '${raw.take(32)}'")
        }
        // A null kind keeps every refreshed record.
        val records = reg.refresh().filter { kind == null || it.kind == kind }.map { withLoadedBy(it) }
        call.respondTraining(HttpStatusCode.OK, LocalModelsBody.serializer(), LocalModelsBody(records))
    }
    get(LOCAL_MODELS_PATTERN) {
        val reg = requireRegistry()
        val id = call.modelIdParam()
        val record = reg.requireRecord(id)
        // Add the record's lineage chain to the encoded record.
        val body = trainingJson.encodeToJsonElement(LocalModelRecord.serializer(), withLoadedBy(record)) as JsonObject
        // Adding the pair to the map replaces any existing lineage_chain key.
        val withChain = JsonObject(body + ("lineage_chain" to reg.lineageChain(record)))
        call.respondTrainingObject(HttpStatusCode.OK, withChain)
    }
    get("$LOCAL_MODELS_PATTERN/feedback") {
        val id = call.modelIdParam()
        // The registry is not checked here, so the feedback route works without one.
        val samples = requireController().feedback(id)
        call.respondTraining(HttpStatusCode.OK, SamplesBody.serializer(), SamplesBody(samples))
    }
}
