/*
 * Lists the pending edits as JSON after the same bearer and store-presence guards used for
 * applying. It takes the store's current edits, keeps only those with Pending status and maps each
 * to an object carrying id, path, a server-built unified diff, creation time and a tool label.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.PendingEdit

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class PendingEditsListRoute(private val server: LocalApiServer) {
    suspend operator fun invoke(ctx: RoutingContext) {
        val reqId = server.newRequestId()
        server.requestCount.incrementAndGet()
        if (!server.requireBearer(ctx.call, reqId)) return
        val store = server.pendingEditsStore
        if (store == null) {
            server.respondError(ctx.call, HttpStatusCode.ServiceUnavailable, "Pending edits not available", reqId)
            return
        }
        // edits.value is read once, so the whole response is built from that single list.
        val pending = store.edits.value.filter { it.status == PendingEdit.Status.Pending }
        val response = buildJsonObject {
            putJsonArray("edits") {
                pending.forEach { e ->
                    addJsonObject {
                        put("id", e.id)
                        put("path", e.filePath)
                        put("diff", server.unifiedDiff(e.filePath, e.originalContent, e.newContent))
                        put("createdAt", e.createdAtMs)
                        // The label depends only on originalContent. Null gives "write_file", and
                        // any other value, including an empty string, gives "edit_file".
                        put("toolName", if (e.originalContent == null) "write_file" else "edit_file")
                    }
                }
            }
        }
        ctx.call.respond(response)
    }
}
