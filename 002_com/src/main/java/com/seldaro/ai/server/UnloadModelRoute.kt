/*
 * Unloads the model named by the id path parameter. A missing or blank id gets a 400. Otherwise
 * the engine client is asked to unload it, and the reply is a JSON status object or a 500 error,
 * both tagged with the request id.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * POST handler: unload a model
 */
suspend fun RoutingContext.unloadModelRoute(server: LocalApiServer) {
    val reqId = server.newRequestId()
    // The count rises before validation, so rejected requests are counted too.
    server.requestCount.incrementAndGet()

    val modelId = call.parameters["id"]
    if (modelId.isNullOrBlank()) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing model id", reqId)
        return
    }

    try {
        val success = server.engineClient.unloadModel(modelId)
        if (success) {
            call.respond(buildJsonObject {
                put("id", reqId)
                put("status", "unloaded")
                put("model", modelId)
            })
        } else {
            // A false result and a thrown exception both end in a 500; only the message differs.
            server.respondError(call, HttpStatusCode.InternalServerError, "Failed to unload model: $modelId", reqId)
        }
    } catch (e: Exception) {
        server.respondError(call, HttpStatusCode.InternalServerError, "Error unloading model: ${e.message}", reqId)
    }
}
