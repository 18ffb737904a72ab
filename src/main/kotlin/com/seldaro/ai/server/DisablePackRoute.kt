package com.seldaro.ai.server

import io.ktor.server.routing.RoutingContext

/**
 * Disables the domain pack named by the "id" path parameter.
 */
internal suspend fun LocalApiServer.disablePackRoute(context: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    val call = context.call
    if (!requireBearer(call, reqId)) return
    // May be null; respondPackToggle receives it unchecked, with false selecting disable.
    val packId = call.parameters["id"]
    call.respondPackToggle(reqId, packId, false)
}
