package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Unloads the model named by the "id" path parameter; registry models go through the registry routing,
// engine models (or all models when no registry is configured) go to the engine client.
internal suspend inline fun LocalApiServer.handleUnloadModel(post: RoutingContext) {
    val requestId = newRequestId()
    // The request is counted before validation, so rejected and failed unloads are counted too.
    requestCount.incrementAndGet()
    val modelId = post.call.parameters["id"]

    // Null, empty or whitespace-only ids get a 400 before any registry or engine lookup.
    if (modelId.isNullOrBlank()) {
        post.call.respondError(HttpStatusCode.BadRequest, "Missing model id", requestId)
        return
    }

    // With no registry configured, every id goes straight to the engine client.
    registryRouting?.let { routing ->
        val resolution = routing.resolve(modelId, targetResolver, false)
        when (resolution) {
            is OpenAiTarget.Registry -> {
                routing.respondUnload(post.call, requestId, resolution.record)
                return
            }
            is OpenAiTarget.Unknown -> {
                routing.respondUnknown(post.call, requestId, modelId)
                return
            }
            // Engine-backed models fall through to the engine client below.
            is OpenAiTarget.Engine -> post.call.response.header("x-seldaro-backend", "example-engine")
        }
    }

    // Only the engine path is wrapped; registry responses above are sent without this catch.
    try {
        val unloaded = engineClient.unloadModel(modelId)
        if (unloaded) {
            val responseJson = buildJsonObject {
                put("id", requestId)
                put("status", "unloaded")
                put("model", modelId)
            }
            post.call.respond(responseJson)
        } else {
            // A false result from the engine also gets a 500, separate from thrown errors below.
            post.call.respondError(HttpStatusCode.InternalServerError, "Failed to unload model: $modelId", requestId)
        }
    } catch (e: Exception) {
        post.call.respondError(HttpStatusCode.InternalServerError, "Error unloading model: ${e.message}", requestId)
    }
}
