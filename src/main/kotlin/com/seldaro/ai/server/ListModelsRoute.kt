/*
 * Answers a model-listing request by asking the engine client for its available and loaded models
 * and appending local models whose ids the engine did not report. An engine failure is only
 * logged, so local models can still be served; the request counter is bumped before any outcome.
 */
package com.seldaro.ai.server

import com.seldaro.ai.platform.Logger

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

suspend fun RoutingContext.listModels(server: LocalApiServer) {
    val reqId = server.newRequestId()
    server.requestCount.incrementAndGet()
    // A null here marks a failed engine call rather than an empty list, which the check below
    // relies on.
    val engineModels = try { server.engineClient.listModels() } catch (e: Exception) {
        Logger.d("LocalApiServer", "engine listModels failed, serving local catalogue only: ${e.message}")
        null
    }
    val available = engineModels?.available ?: emptyList()
    val loaded = engineModels?.loaded ?: emptyList()
    // Merge engine models with local models, avoiding duplicates
    val engineModelIds = available.map { it.id }.toSet()
    // Engine entries win on id clashes: engine ids {a, b} and local {b, c} keep only c from the
    // local list.
    val localModels = server.localModels.filter { it.id !in engineModelIds }
    // An engine that answers with no models still gives a normal reply with an empty data array;
    // the 503 is only for a failed engine call with no leftover local models.
    if (engineModels == null && localModels.isEmpty()) {
        server.respondError(call, HttpStatusCode.ServiceUnavailable, "Engine unavailable and no local models are registered", reqId)
        return
    }
    call.respond(buildJsonObject {
        put("object", "list")
        putJsonArray("data") {
            available.forEach { model ->
                addJsonObject {
                    put("id", model.id)
                    put("object", "model")
                    put("name", model.name)
                    put("size_bytes", model.sizeBytes)
                    put("loaded", model.id in loaded)
                    putJsonArray("capabilities") { model.capabilities.forEach { add(it) } }
                }
            }
            localModels.forEach { stub ->
                addJsonObject {
                    put("id", stub.id)
                    put("object", "model")
                    put("name", stub.name)
                    // Local entries have no engine data, so size and load state are fixed.
                    put("size_bytes", 0L)
                    put("loaded", false)
                    putJsonArray("capabilities") { stub.capabilities.forEach { add(it) } }
                }
            }
        }
    })
}
