/*
 * Builds the deprecated credential response: it counts the request, tags the call as deprecated
 * and reads the stored MCP bearer token. Only if a token exists does it reply with the token, the
 * port chosen for this client and a localhost URL on that port.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Deprecated GET handler serving the MCP bearer token, port and URL.
 * The response is marked deprecated via [markDeprecated] and names
 * `/v1/mcp/credential` as the successor.
 *
 * The port comes from [mcpPortForClient], given
 * [LocalServerPorts.servedMcpPort].
 */
internal suspend fun RoutingContext.handleMcpCredential(server: LocalApiServer) {
    val reqId = server.newRequestId()
    server.requestCount.incrementAndGet()
    // Runs before the token check, so the error reply is tagged as deprecated too.
    call.markDeprecated()
    val token = server.credentialStorage.get("mcp_bearer_token")
    // A blank token is treated like an absent one and gets a 503.
    if (token.isNullOrBlank()) {
        server.respondError(
            call, HttpStatusCode.ServiceUnavailable,
            "MCP bearer token not yet generated", reqId,
        )
        return
    }
    // The URL below reuses this port, so the two fields always agree.
    var mcpPort = call.mcpPortForClient(LocalServerPorts.servedMcpPort())
    call.respond(buildJsonObject {
        put("id", reqId)
        put("token", token)
        put("port", mcpPort)
        put("url", "http://localhost:$mcpPort/")
        // Deprecation markers in the body.
        put("deprecated", true)
        put("sunset", "Sat, 01 Aug 2026 00:00:00 GMT")
        put("successor", "/v1/mcp/credential")
    })
}
