/*
 * Serves the agent listing: after counting the request and checking the bearer token, it reads the
 * optional agent registry once and renders each entry's metadata and tool scope as JSON, or
 * answers 503 with the request id when no registry is configured.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Lists the registered agents with their tool scope; answers 503 when no
 * registry is available.
 */
internal suspend fun LocalApiServer.agentsRoute(context: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    if (!requireBearer(context.call, reqId)) return
    // The registry is read into a local so the null check smart-casts and the whole listing uses
    // one registry reference.
    val registry = agentRegistry
    if (registry == null) {
        context.call.respondError(
            HttpStatusCode.ServiceUnavailable,
            "Agent registry not available",
            reqId,
        )
        return
    }
    val body = buildJsonObject {
        putJsonArray("agents") {
            for (m in registry.list()) {
                addJsonObject {
                    put("id", m.id)
                    put("version", m.version)
                    put("displayName", m.displayName)
                    put("description", m.description)
                    put("category", m.category)
                    put("isBuiltin", m.isBuiltin)
                    put("installedFrom", m.installedFrom)
                    putJsonObject("scope") {
                        // readOnly is derived from the whole scope by isReadOnlyScope, while
                        // allowExec is copied straight from the scope.
                        put("readOnly", isReadOnlyScope(m.toolScope))
                        put("allowExec", m.toolScope.allowExec)
                        val globs = m.toolScope.writePathGlobs
                        // A null glob list is sent as an explicit JSON null rather than an empty
                        // array, which keeps it distinct from an empty list.
                        if (globs == null) put("writePathGlobs", JsonNull) else putJsonArray("writePathGlobs") {
                            for (g in globs) add(g)
                        }
                    }
                }
            }
        }
    }
    context.call.respond(body)
}
