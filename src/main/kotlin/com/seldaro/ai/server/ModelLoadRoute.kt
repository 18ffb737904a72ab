package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handles the POST route that loads the model named by the `id` path parameter.
 */
internal class ModelLoadRoute(private val server: LocalApiServer) {

    suspend operator fun invoke(post: RoutingContext) = post.run {
        val requestId = server.newRequestId()
        // Counted before validation, so rejected requests with a blank id are included.
        server.requestCount.incrementAndGet()

        val modelId = call.parameters["id"]
        if (modelId.isNullOrBlank()) {
            server.respondError(call, HttpStatusCode.BadRequest, "Missing model id", requestId)
            return@run
        }

        // Registry-first: resolve the requested model id before falling back to the engine.
        val routing = server.registryRouting
        if (routing != null) {
            // Engine models are passed by reference for resolve to consult; the loaded-model
            // aliases are not resolved here, so a load must name a model.
            when (val target = routing.resolve(modelId, server::engineModelsOrNull, loadedAliases = false)) {
                is OpenAiTarget.Registry -> {
                    routing.respondLoad(call, requestId, target.record)
                    return@run
                }
                is OpenAiTarget.Unknown -> {
                    routing.respondUnknown(call, requestId, modelId)
                    return@run
                }
                is OpenAiTarget.Engine -> Unit
            }
            // This backend header is set only when registry routing exists and resolved to the
            // engine, never without a registry.
            call.response.header("x-acme-backend", "acme-engine")
        }

        try {
            val success = server.engineClient.loadModel(modelId)
            if (success) {
                call.respond(buildJsonObject {
                    put("id", requestId)
                    put("status", "loaded")
                    put("model", modelId)
                })
            } else {
                server.respondError(call, HttpStatusCode.InternalServerError, "Failed to load model: $modelId", requestId)
            }
        } catch (e: Exception) {
            // Any exception becomes a 500; a null message appears literally as "null".
            server.respondError(call, HttpStatusCode.InternalServerError, "Error loading model: ${e.message}", requestId)
        }
        // Forces the block's result to Unit whichever branch ran.
        Unit
    }
}
