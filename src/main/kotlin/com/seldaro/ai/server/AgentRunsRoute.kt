package com.seldaro.ai.server

import com.seldaro.ai.db.AgentRunRecord
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Returns agent runs. Merges two sources:
 *
 * 1. Persisted rows from [agentRunStore], when a store is configured.
 * 2. In-memory rows from `agentRuns`. A live run is turned into a record
 *    with `toLiveRecord`, which gets the persisted row with the same id
 *    (if any) and replaces it in the result.
 *
 * Order is newest-first by `startedAt`, at most `limit` rows
 * (query parameter, default 50, clamped to 1..500).
 */
internal suspend fun LocalApiServer.agentRunsRoute(context: RoutingContext) {
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    if (!requireBearer(context.call, reqId)) return
    // A missing or non-numeric value falls back to 50; "0" becomes 1 and "9999" becomes 500, so
    // the later toInt() cannot overflow.
    val limit = (context.call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L)
        .coerceIn(1, 500)

    // 1) Persisted rows, if a store is available.
    val merged = LinkedHashMap<String, AgentRunRecord>()
    // The store is asked for at most limit rows, but live runs are added after, so the map can
    // hold more than limit until the final take().
    agentRunStore?.list(limit)?.forEach { merged[it.id] = it }
    // 2) In-memory runs overlay any persisted row with the same id.
    agentRuns.forEach { (id, run) -> merged[id] = run.toLiveRecord(merged[id]) }

    // Sorting happens after the merge because map order follows insertion, with live runs that had
    // no stored row appended last.
    val rows = merged.values
        .sortedByDescending { it.startedAt }
        .take(limit.toInt())
    context.call.respond(buildJsonObject {
        putJsonArray("runs") {
            for (r in rows) {
                addJsonObject {
                    put("id", r.id)
                    put("title", r.title)
                    put("prompt", r.prompt)
                    put("model", r.model)
                    put("providerId", r.providerId)
                    put("status", r.status)
                    put("source", r.source)
                    put("startedAt", r.startedAt)
                    put("completedAt", r.completedAt)
                    put("inputTokens", r.inputTokens)
                    put("outputTokens", r.outputTokens)
                    put("costMicros", r.costMicros)
                    put("editCount", r.editCount)
                    put("agentId", r.agentId)
                    put("agentVersion", r.agentVersion)
                }
            }
        }
    })
}
