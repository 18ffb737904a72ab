/*
 * Handles a request to reject one edit by id. After the bearer check it confirms the store exists,
 * the id is present, the edit is known and it is still pending, then reverts it and echoes the id.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.PendingEdit
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Mark a pending edit as rejected by reverting it in the store. */
internal suspend fun RoutingContext.rejectEdit(server: LocalApiServer) {
    val reqId = server.newRequestId()
    server.requestCount.incrementAndGet()
    if (!server.requireBearer(call, reqId)) return
    val store = server.pendingEditsStore
    if (store == null) {
        server.respondError(call, HttpStatusCode.ServiceUnavailable, "Pending edits not available", reqId)
        return
    }
    val editId = call.parameters["id"]
    // Both a missing parameter and a blank one give 400.
    if (editId.isNullOrBlank()) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing edit id", reqId)
        return
    }
    // An id absent from the current list gives 404 and never reaches revert.
    val edit = store.edits.value.find { it.id == editId }
    if (edit == null) {
        server.respondError(call, HttpStatusCode.NotFound, "Unknown edit id: $editId", reqId)
        return
    }
    // Any status other than Pending gives 409, with that status named in the message.
    if (edit.status != PendingEdit.Status.Pending) {
        server.respondError(call, HttpStatusCode.Conflict, "Edit $editId is not pending (status=${edit.status})", reqId)
        return
    }
    store.revert(editId)
    // The reply reports rejected true once revert returns, without inspecting anything from it.
    call.respond(buildJsonObject {
        put("rejected", true)
        put("id", editId)
    })
}
