/*
 * Asks the engine client to load the model named by the id path parameter and replies with a
 * status object carrying the request id, or an error through the server's error helper.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RoutingContext.loadModel(server: LocalApiServer) {
    val reqId = server.newRequestId()
    server.requestCount.incrementAndGet()
    val modelId = call.parameters["id"]
    // Missing or blank ids get a 400 before the engine is contacted.
    if (modelId.isNullOrBlank()) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing model id", reqId)
        return
    }
    try {
        val success = server.engineClient.loadModel(modelId)
        if (success) {
            call.respond(buildJsonObject {
                put("id", reqId)
                put("status", "loaded")
                put("model", modelId)
            })
        } else {
            // A false result is a 500, like the exception path below, which adds the exception
            // message.
            server.respondError(call, HttpStatusCode.InternalServerError, "Failed to load model: $modelId", reqId)
        }
    } catch (e: Exception) {
        server.respondError(call, HttpStatusCode.InternalServerError, "Error loading model: ${e.message}", reqId)
    }
}
