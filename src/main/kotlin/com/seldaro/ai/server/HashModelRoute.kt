package com.seldaro.ai.server

import com.seldaro.ai.engine.registry.LocalModelRegistry
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Starts a background rehash of a registered model and answers 202 at once.
 *
 * Each record rehashes at most once at a time: a second request while one runs
 * finds the running job and reports it rather than starting another reader.
 */
internal suspend fun RoutingContext.hashModelRoute(
    limits: TrainingRouteLimits,
    scope: CoroutineScope,
    rehashes: ConcurrentHashMap<String, Job>,
    registry: LocalModelRegistry,
) {
    val reg = requireRegistry(registry)
    val record = reg.requireRecord(call.modelIdParam())
    call.readJsonObject(limits.jsonBodyCapBytes, true)

    val id = record.id
    // LAZY so the id→job mapping is published before the coroutine can clear it
    // (the `invokeOnCompletion` below must never run first and be overwritten).
    val job = scope.launch(start = CoroutineStart.LAZY) { rehash(reg, id) }
    // putIfAbsent is atomic, so concurrent requests for one id store and start only one job.
    val previous = rehashes.putIfAbsent(id, job)
    if (previous == null) {
        // The two-argument remove clears the entry only while it still maps to this job, never a
        // later one.
        job.invokeOnCompletion { rehashes.remove(id, job) }
        job.start()
    } else {
        // This job was never started, so cancelling it means rehash never runs for this request.
        job.cancel()
    }
    call.respondTrainingObject(HttpStatusCode.Accepted, buildJsonObject {
        put("model_id", id)
        put("state", "hashing")
        // Both cases answer 202; the flag tells whether a job was already running.
        put("already_running", previous != null)
    })
}
