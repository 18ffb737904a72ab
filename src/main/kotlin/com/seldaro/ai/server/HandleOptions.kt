/*
 * Answers CORS preflight requests by advertising the allowed methods and request headers, then
 * replying 200 with no body.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** CORS preflight response. */
internal suspend fun RoutingContext.handleOptions() {
    call.response.header("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
    call.response.header("Access-Control-Allow-Headers", "Content-Type, Authorization, Accept, X-Requested-With")
    // Headers are added before respond, because the response is sent once respond runs.
    call.respond(HttpStatusCode.OK)
}
