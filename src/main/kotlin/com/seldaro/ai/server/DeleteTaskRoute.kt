/*
 * Handles a request to cancel a task. It counts the request and checks the bearer token, then
 * takes the task id from the path and removes the matching run from the server's run map. It
 * cancels the run's loop, records the run as cancelled, cancels its scope and replies with a JSON
 * status.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RoutingContext.deleteTask(server: LocalApiServer) {
    val requestId = server.newRequestId()
    server.requestCount.incrementAndGet()
    if (!server.requireBearer(call, requestId)) return
    val taskId = call.parameters["id"]
    if (taskId.isNullOrBlank()) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing task id", requestId)
        return
    }
    // The run is removed before it is cancelled, so a second delete for the same id gets 404.
    val run = server.agentRuns.remove(taskId)
    if (run == null) {
        server.respondError(call, HttpStatusCode.NotFound, "Unknown task id: $taskId", requestId)
        return
    }
    try {
        run.loop.cancel()
    } catch (_: Exception) {
        // best-effort
    }
    server.persistRunCompletion(run, "cancelled")
    run.scope.cancel()
    call.respond(
        buildJsonObject {
            put("id", requestId)
            put("task_id", taskId)
            put("status", "cancelled")
        },
    )
}
