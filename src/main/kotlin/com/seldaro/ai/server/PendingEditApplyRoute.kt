/*
 * Applies one pending edit by id. The request passes through ordered guards, each ending the call
 * early with its own status: bearer auth, then the store and file system being present, then a
 * non-blank id, then an edit with that id, then the edit still being Pending. Only then does the
 * store apply the edit to the file system, and the caller gets either a small JSON confirmation or
 * a 500 error.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.PendingEdit

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PendingEditApplyRoute(private val server: LocalApiServer) {
    suspend operator fun invoke(ctx: RoutingContext) {
        val reqId = server.newRequestId()
        // The counter is bumped before the auth check, so rejected requests are counted too.
        server.requestCount.incrementAndGet()
        if (!server.requireBearer(ctx.call, reqId)) return
        val store = server.pendingEditsStore
        val fs = server.fileSystem
        if (store == null || fs == null) {
            server.respondError(ctx.call, HttpStatusCode.ServiceUnavailable, "Pending edits not available", reqId)
            return
        }
        // An absent path parameter becomes an empty string, so the blank check below covers both a
        // missing id and a whitespace-only id.
        val editId = ctx.call.parameters["id"].orEmpty()
        if (editId.isBlank()) {
            server.respondError(ctx.call, HttpStatusCode.BadRequest, "Missing edit id", reqId)
            return
        }
        val edit = store.edits.value.firstOrNull { it.id == editId }
        if (edit == null) {
            server.respondError(ctx.call, HttpStatusCode.NotFound, "Unknown edit id: $editId", reqId)
            return
        }
        // Re-applying an edit is refused with 409, and the message includes the edit's current
        // status.
        if (edit.status != PendingEdit.Status.Pending) {
            server.respondError(
                ctx.call, HttpStatusCode.Conflict,
                "Edit $editId is not pending (status=${edit.status})",
                reqId,
            )
            return
        }
        store.apply(editId, fs)
            .onSuccess {
                ctx.call.respond(buildJsonObject { put("applied", true); put("id", editId) })
            }
            .onFailure { e ->
                server.respondError(
                    ctx.call, HttpStatusCode.InternalServerError,
                    "Apply failed: ${e.message ?: "unknown"}",
                    reqId,
                )
            }
    }
}
