/*
 * Answers a status request with a JSON object holding a fresh request id, uptime in milliseconds,
 * the total request count and the number of active generations. The status call itself counts as a
 * request.
 */
package com.seldaro.ai.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Returns server status including uptime, request count, and active generations.
 */
internal suspend fun LocalApiServer.handleStatus(ctx: RoutingContext) {
    val requestId = newRequestId()
    requestCount.incrementAndGet()

    // A start time of zero or less gives zero uptime; otherwise, for example, a start of 1000 and
    // a clock of 4500 give 3500.
    val uptimeMs = if (startTimeMs.get() > 0L) {
        System.currentTimeMillis() - startTimeMs.get()
    } else {
        0L
    }

    ctx.call.respond(
        buildJsonObject {
            put("id", requestId)
            put("uptime_ms", uptimeMs)
            // This is read after the increment, so the total includes this request.
            put("request_count", requestCount.get())
            put("active_generations", activeGenerations.get())
        }
    )
}
