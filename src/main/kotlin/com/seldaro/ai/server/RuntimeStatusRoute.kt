/*
 * Answers the runtime status request from the server's own state. The request counter is bumped
 * before the bearer check, so refused calls are counted too. The reply reports whether training is
 * available, the latest agent run and whether the server is running.
 */
package com.seldaro.ai.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * `GET /v1/runtime/status`: the runtime summary `seldaro status` reads from a running host.
 * Fields this host does not track are left out; the client shows them as unknown.
 */
internal suspend fun LocalApiServer.respondRuntimeStatus(ctx: RoutingContext) {
    val requestId = newRequestId()
    requestCount.incrementAndGet()
    if (!requireBearer(ctx.call, requestId)) return
    // The run with the greatest startedAtMs is taken; with no runs, both run fields are left out
    // of the reply.
    val lastRun = agentRuns.values.maxByOrNull { it.startedAtMs }
    ctx.call.respond(
        buildJsonObject {
            put("id", requestId)
            put("trainingStatus", if (trainingController != null) "available" else "unavailable")
            lastRun?.let {
                put("lastAgentRunId", it.id)
                put("agentEventBufferDepth", it.events.replayCache.size)
            }
            putJsonObject("cliServerHealth") { put("status", if (isRunning) "ok" else "stopped") }
        },
    )
}
