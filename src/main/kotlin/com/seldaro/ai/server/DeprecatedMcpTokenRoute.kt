/*
 * Reads the stored MCP bearer and returns it as JSON with a fixed local port and URL. The request
 * is counted and the response marked deprecated before the token check, so both the 503 and the
 * success reply carry the marker.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Deprecated GET route that exposes the MCP bearer token so MCP bridges can
 * authenticate; 503 if the token has not been generated yet. The response is
 * marked deprecated and names the successor route and the sunset date.
 */
internal suspend fun LocalApiServer.deprecatedMcpToken(ctx: RoutingContext) {
    val requestId = newRequestId()
    requestCount.incrementAndGet()

    // Advertise the removal window before the early-return 503 so the signal
    // is visible even before the bearer has been generated.
    ctx.call.markDeprecated()

    val token = credentialStorage.get("mcp_bearer_token")
    // A blank stored value is treated the same as a missing one, so an empty token is never
    // returned.
    if (token.isNullOrBlank()) {
        respondError(ctx.call, HttpStatusCode.ServiceUnavailable,
            "MCP bearer token not yet generated", requestId)
        return
    }
    val response = buildJsonObject {
        put("id", requestId)
        put("token", token)
        // The port and URL are hard-coded literals here.
        put("port", 19281)
        put("url", "http://localhost:19281/")
        // In-body corroboration of the deprecation.
        put("deprecated", true)
        put("sunset", "Sat, 01 Aug 2026 00:00:00 GMT")
        put("successor", "/v1/mcp/credential")
    }
    ctx.call.respond(response)
}
