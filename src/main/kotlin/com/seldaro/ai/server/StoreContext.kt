/*
 * Accepts a JSON body with a required non-blank content string and optional source and type. It
 * stores them with a generated id and a timestamp in a shared store that keeps at most 100
 * entries, then returns the id. Each failed check replies through respondError with this request's
 * id and ends the handler.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal suspend fun LocalApiServer.storeContext(context: RoutingContext) {
    val requestId = newRequestId()
    // The count goes up before any check, so rejected requests are counted too.
    requestCount.incrementAndGet()

    val bodyText: String
    try {
        bodyText = context.call.receiveText()
    } catch (e: Exception) {
        return respondError(context.call, HttpStatusCode.BadRequest, "Invalid request body", requestId)
    }

    val body: JsonObject
    try {
        // jsonObject throws when the root is not an object, for example an array, so that case
        // also gets the malformed-JSON reply.
        body = json.parseToJsonElement(bodyText).jsonObject
    } catch (e: Exception) {
        return respondError(context.call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", requestId)
    }

    val content = body.stringOrNull("content")
    if (content.isNullOrBlank()) {
        return respondError(context.call, HttpStatusCode.BadRequest, "Missing 'content' field", requestId)
    }

    // The limit counts String.length characters, not bytes, and exactly 1000000 is allowed.
    if (content.length > 1000000) {
        return respondError(
            context.call,
            HttpStatusCode.PayloadTooLarge,
            "Content exceeds maximum size of 1000000 characters",
            requestId,
        )
    }

    // Removing the hyphens leaves ctx_ followed by 32 hex characters.
    val id = "ctx_${UUID.randomUUID().toString().replace("-", "")}"

    // Locking the store makes the append and the trim one step for requests running at the same
    // time.
    synchronized(contextStore) {
        contextStore.addLast(
            buildJsonObject {
                put("id", id)
                put("content", content)
                // An absent source or type is stored as an empty string.
                put("source", body.stringOrNull("source") ?: "")
                put("type", body.stringOrNull("type") ?: "")
                put("stored_at", System.currentTimeMillis())
            },
        )
        // Keep only the 100 most recent entries
        while (contextStore.size > 100) {
            // The oldest entries go first, so the 101st insert evicts exactly one entry.
            contextStore.removeFirst()
        }
    }

    context.call.respond(
        buildJsonObject {
            put("id", id)
            put("stored", true)
        },
    )
}
