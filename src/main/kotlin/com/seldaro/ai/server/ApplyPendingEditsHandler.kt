/*
 * Handles a request that applies every edit currently marked pending, once the bearer check passes
 * and both the edit store and file system exist, then replies with how many applies succeeded.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.PendingEdit
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Apply every pending edit in turn and respond with the number applied
 * successfully.
 */
internal suspend fun RoutingContext.applyPendingEdits(server: LocalApiServer) {
    val reqId = server.newRequestId()
    // Counted before the bearer check, so refused requests are counted too.
    server.requestCount.incrementAndGet()
    if (!server.requireBearer(call, reqId)) return
    val store = server.pendingEditsStore
    val fs = server.fileSystem
    if (store == null || fs == null) {
        server.respondError(call, HttpStatusCode.ServiceUnavailable, "Pending edits not available", reqId)
        return
    }
    // Filtering produces a fixed list, so the loop works on the pending set as it was at this
    // moment.
    val pendingIds = store.edits.value.filter { it.status == PendingEdit.Status.Pending }
    var applied = 0
    for (edit in pendingIds) {
        val r = store.apply(edit.id, fs)
        // Failures are only left uncounted: three pending edits with one failing reply {"applied":
        // 2}.
        if (r.isSuccess) applied++
    }
    call.respond(buildJsonObject { put("applied", applied) })
}
