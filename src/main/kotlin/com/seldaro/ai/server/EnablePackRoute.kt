package com.seldaro.ai.server

import io.ktor.server.routing.RoutingContext

/**
 * Enables the domain pack named by the "id" path parameter.
 */
internal suspend fun LocalApiServer.enablePackRoute(context: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    val call = context.call
    if (!requireBearer(call, reqId)) return
    // Null when no id is present; passed on unchecked for respondPackToggle to handle.
    val packId = call.parameters["id"]
    call.respondPackToggle(reqId, packId, true)
}
