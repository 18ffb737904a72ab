/*
 * Answers a health request by asking the engine client for its health and sending a JSON object
 * with its status, loaded model names and memory usage, plus fixed version and platform strings.
 * The request counter is bumped before the engine is contacted, so failed checks are counted too.
 * Any exception, whether from the engine or from sending the response, becomes a 503 error that
 * carries the same request id.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal suspend fun LocalApiServer.respondHealth(routing: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()

    val health = try {
        engineClient.getHealth()
    } catch (e: Exception) {
        respondError(
            routing.call,
            HttpStatusCode.ServiceUnavailable,
            "Engine unavailable: ${e.message}",
            reqId
        )
        // Returning here stops the code from building a body from health data that was never
        // obtained.
        return
    }

    try {
        routing.call.respond(
            buildJsonObject {
                put("id", reqId)
                put("status", health.status)
                put("version", "1.0.0")
                put("platform", "desktop")
                putJsonArray("loaded_models") {
                    health.loadedModels.forEach { add(it) }
                }
                put("memory_usage_mb", health.memoryUsageMB)
            }
        )
    } catch (e: Exception) {
        respondError(
            routing.call,
            HttpStatusCode.ServiceUnavailable,
            "Engine unavailable: ${e.message}",
            reqId
        )
    }
}
