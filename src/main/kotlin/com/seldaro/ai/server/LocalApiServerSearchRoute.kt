/*
 * Serves knowledge entity search by checking in order the bearer token, the repository, and the
 * trimmed q parameter. Only after all three pass does it query the repository with a bounded
 * limit. Each failed check after the token sends an error with the request id and returns early.
 * The hits are sent as a results array of objects with id, kind, name, summary and origin.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Knowledge entity search; requires a bearer token and the `q` query parameter. */
internal suspend fun LocalApiServer.respondKnowledgeSearch(routing: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()

    if (!requireBearer(routing.call, reqId)) return

    // Reading the property once into a local lets the null check narrow it for the search call
    // below.
    val repo = repository
    if (repo == null) {
        respondError(
            routing.call,
            HttpStatusCode.ServiceUnavailable,
            "Knowledge search not available",
            reqId
        )
        return
    }
    // A q made only of whitespace trims to empty and is rejected as missing.
    val q = routing.call.request.queryParameters["q"]?.trim().orEmpty()
    if (q.isEmpty()) {
        respondError(
            routing.call,
            HttpStatusCode.BadRequest,
            "Missing query parameter: q",
            reqId
        )
        return
    }
    // A missing or non-numeric limit falls back to 50, and other values are clamped to 1..200, so
    // 0 becomes 1 and 500 becomes 200.
    val limit = (routing.call.request.queryParameters["limit"]?.toIntOrNull() ?: 50)
        .coerceIn(1, 200)
    val rows = try {
        repo.searchEntities(q, limit)
    } catch (e: Exception) {
        // When the exception has no message, the text "unknown" is used instead.
        respondError(
            routing.call,
            HttpStatusCode.InternalServerError,
            "Knowledge search failed: ${e.message ?: "unknown"}",
            reqId
        )
        return
    }
    routing.call.respond(
        buildJsonObject {
            putJsonArray("results") {
                rows.forEach { hit ->
                    addJsonObject {
                        put("id", hit.id)
                        put("kind", hit.kind)
                        put("name", hit.name)
                        put("summary", hit.summary)
                        put("origin", hit.origin)
                    }
                }
            }
        }
    )
}
