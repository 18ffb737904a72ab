/*
 * Streams a task's events to the client as server-sent events. It counts the request and checks
 * the bearer token, then looks up the run by its path id without removing it. Each event is
 * written as a JSON data line and flushed until a Completed event arrives, and a [DONE] line
 * follows that event. An exception while streaming ends the handler without sending another
 * response.
 */
package com.seldaro.ai.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.transformWhile
import kotlinx.serialization.json.JsonObject

suspend fun RoutingContext.streamTaskEvents(server: LocalApiServer) {
    val requestId = server.newRequestId()
    server.requestCount.incrementAndGet()
    if (!server.requireBearer(call, requestId)) return
    val taskId = call.parameters["id"]
    if (taskId.isNullOrBlank()) {
        server.respondError(call, HttpStatusCode.BadRequest, "Missing task id", requestId)
        return
    }
    val run = server.agentRuns[taskId]
    if (run == null) {
        server.respondError(call, HttpStatusCode.NotFound, "Unknown task id: $taskId", requestId)
        return
    }
    try {
        call.respondTextWriter(contentType = ContentType.Text.EventStream) {
            // transformWhile emits Completed before it stops, so the client receives the final
            // event, which takeWhile would drop.
            run.events.transformWhile { emit(it); it !is AgentEvent.Completed }.collect { event ->
                val evJson: JsonObject = event.toJson(taskId)
                write("data: ${server.json.encodeToString(JsonObject.serializer(), evJson)}\n\n")
                flush()
                // After Completed, a [DONE] marker follows the event and collection stops, which
                // ends the response.
                if (event is AgentEvent.Completed) {
                    write("data: [DONE]\n\n")
                    flush()
                }
            }
        }
    } catch (_: Exception) {
        // Errors while streaming are ignored.
    }
}
