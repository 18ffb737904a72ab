/*
 * Handles a request that creates or updates a knowledge entity. It counts the call, checks the
 * bearer token, and requires a repository and a JSON body with a non-blank name. It then writes
 * through AppDataRepository.upsertEntity. Each check returns early when it fails, and success
 * replies with the request id, entity id, kind and trimmed name.
 */
package com.seldaro.ai.server

import com.seldaro.ai.db.AppDataRepository
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ═══════════════════════════════════════════════════════════════════════════
//  Knowledge entity upsert — body: {name, kind, summary, payload}
// ═══════════════════════════════════════════════════════════════════════════

internal suspend fun LocalApiServer.handleUpsertEntity(context: RoutingContext) {
        val requestId = newRequestId()
        // The counter is bumped before authentication, so rejected requests are counted too.
        requestCount.incrementAndGet()
        val call = context.call

        if (!requireBearer(call, requestId)) return
        val repo: AppDataRepository = repository ?: run {
            respondError(call, HttpStatusCode.ServiceUnavailable, "Knowledge base not available", requestId)
            return
        }
        val body = receiveJsonObject(call, requestId) ?: return
        val name = body.stringOrNull("name")?.trim()
        // Trimming comes first, so a name of only spaces is rejected with 400.
        if (name.isNullOrEmpty()) {
            respondError(call, HttpStatusCode.BadRequest, "Missing 'name' field", requestId)
            return
        }
        // Blank or missing kind falls back to "note"
        val kind = body.stringOrNull("kind")?.trim()?.takeIf { it.isNotEmpty() } ?: "note"
        // Summary and payload pass through untrimmed and are null when absent; the repository
        // result is converted with toLong.
        val id = try {
            repo.upsertEntity(
                kind,
                name,
                body.stringOrNull("summary"),
                body.stringOrNull("payload")
            ).toLong()
        } catch (e: Exception) {
            // Any exception becomes a 500 carrying its message, or "unknown" when the message is
            // null.
            respondError(call, HttpStatusCode.InternalServerError, "Knowledge write failed: ${e.message ?: "unknown"}", requestId)
            return
        }
        call.respond(buildJsonObject {
            // "id" holds the request id, while the stored entity's id goes under "entity_id".
            put("id", requestId)
            put("entity_id", id)
            put("kind", kind)
            put("name", name)
        })
    }
