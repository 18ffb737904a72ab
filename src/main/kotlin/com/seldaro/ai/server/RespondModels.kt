package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineModelInfo
import com.seldaro.ai.engine.EngineModelsResponse
import com.seldaro.ai.platform.Logger

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// Model listing as an OpenAI-style `object:"list"` object with extra fields
// (capabilities/size_bytes/loaded). Three sources, merged:
//   1. registry rows, when registry routing is configured, passed through verbatim;
//   2. the engine's available models (engineModelsOrNull) whose ids the registry doesn't list;
//   3. [LocalModelDescriptor]s whose ids neither the engine nor the registry lists.
// Responds 503 when the engine is unavailable and there is nothing else to list.
internal suspend fun LocalApiServer.respondModels(context: RoutingContext) {
    val requestId = newRequestId()
    // Counted before any outcome, so 503 responses are counted too.
    requestCount.incrementAndGet()
    val resp = engineModelsOrNull()
    // Registry listing is best-effort: a failure degrades to the engine's models only.
    // Cancellation is rethrown so it still propagates.
    val registryRows: List<JsonObject> =
        registryRouting?.let { registry ->
            try {
                registry.modelRows()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Logger.w("LocalApiServer", "registry listing failed, serving the engine's models only: ${cause.message}")
                // This null becomes an empty list via orEmpty, the same as having no registry
                // configured.
                null
            }
        }.orEmpty()
    // Ids already listed by the registry hide same-id engine and local models.
    val registryIds = registryRows.mapNotNull { (it["id"] as? JsonPrimitive)?.contentOrNull }.toSet()
    // A null resp leaves this empty. Example: registry a, engine a and b, local b and c gives
    // registry a, engine b, local c.
    val engineModels = resp?.available?.filterNot { registryIds.contains(it.id) }.orEmpty()
    val loaded = resp?.loaded ?: emptyList()
    val engineIds = engineModels.map { it.id }.toSet()
    // Local models that neither the engine nor the registry reports.
    val catalogOnly = localModels.filter { it.id !in engineIds && it.id !in registryIds }
    // A reachable engine with no models still yields 200 with an empty data array; 503 only when
    // all three sources are empty.
    if (resp == null && catalogOnly.isEmpty() && registryRows.isEmpty()) {
        // No engine and nothing else to list.
        context.call.respondError(HttpStatusCode.ServiceUnavailable, "Engine unavailable and no local models are registered", requestId)
        return
    }
    // Registry rows pass through verbatim; engine and local models get the same row shape.
    context.call.respond(
        buildJsonObject {
            put("object", "list")
            putJsonArray("data") {
                // Rows go out in order: registry, then engine, then local.
                for (row in registryRows) add(row)
                for (m in engineModels) {
                    addJsonObject {
                        put("id", m.id)
                        put("object", "model")
                        put("name", m.name)
                        put("size_bytes", m.sizeBytes)
                        // loaded holds ids, so a model is loaded only if its id appears there.
                        put("loaded", m.id in loaded)
                        putJsonArray("capabilities") { m.capabilities.forEach { add(it) } }
                    }
                }
                for (m in catalogOnly) {
                    addJsonObject {
                        put("id", m.id)
                        put("object", "model")
                        put("name", m.name)
                        // The engine doesn't report these, so size is 0 and loaded is false.
                        put("size_bytes", 0L)
                        put("loaded", false)
                        putJsonArray("capabilities") { m.capabilities.forEach { add(it) } }
                    }
                }
            }
        },
    )
}
