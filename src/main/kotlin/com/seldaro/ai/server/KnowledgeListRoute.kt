/*
 * Answers a bearer-authenticated request with a JSON list of entity summaries from the repository.
 * It counts the request, checks the bearer, then requires a repository and returns 503 without
 * one. The query parameters are normalised before a single listEntities call, and any exception
 * from that call becomes a 500 that carries the exception message.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * GET route that lists local knowledge-graph entities as summary references,
 * with empty filters ignored and limits bounded to 1..200.
 */
internal suspend fun LocalApiServer.knowledgeList(ctx: RoutingContext) {
    val requestId = newRequestId()
    requestCount.incrementAndGet()
    val call = ctx.call
    if (!requireBearer(call, requestId)) return

    // Copying the repository to a local lets the null check smart-cast it for the rest of the
    // function.
    val repo = repository
    if (repo == null) {
        respondError(call, HttpStatusCode.ServiceUnavailable,
            "Knowledge base not available", requestId)
        return
    }

    val kindParam = call.request.queryParameters["kind"]?.trim()?.takeIf { it.isNotEmpty() }
    // A missing or non-numeric limit falls back to 50 and is then clamped, so limit=0 gives 1 and
    // limit=500 gives 200.
    val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)

    val rows = try {
        repo.listEntities(kindParam, limit)
    } catch (t: Exception) {
        respondError(call, HttpStatusCode.InternalServerError,
            "Knowledge list failed: ${t.message ?: "unknown"}", requestId)
        return
    }

    call.respond(buildJsonObject {
        put("id", requestId)
        putJsonArray("results") {
            for (e in rows) {
                addJsonObject {
                    put("id", e.id)
                    put("kind", e.kind)
                    put("name", e.name)
                    put("summary", e.summary)
                    put("origin", e.origin)
                    put("updatedAt", e.updatedAt)
                }
            }
        }
    })
}
