/*
 * Handles an embeddings request. It reads and parses the JSON body, checks the model and input
 * fields, then gets one float vector per input and returns them as an indexed list. When the
 * server has an embedding registry, that registry's active provider does the embedding and the
 * model field is only echoed back. Otherwise the engine client embeds with the named model. Bad
 * requests get 400 through the server's shared error helper, engine failures and a missing
 * provider get 503 with an engine_not_ready error, and any other failure gets 500.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineException
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Embeddings endpoint.
 *
 * Request body: `{ "model": "...", "input": string | [string,...] }`
 * Response:     `{ "id": "...", "object": "list", "model": "...", "data": [{ "object":"embedding","index":0,"embedding":[...] }], "usage": {...} }`
 *
 * Returns 503 when no embedding provider is available or the engine is not ready.
 */
internal suspend fun RoutingContext.handleEmbeddings(server: LocalApiServer) {
    val requestId = server.newRequestId()
    // The counter is bumped before any validation, so rejected requests are counted as well.
    server.requestCount.incrementAndGet()
    val call = call

    val bodyText = try {
        call.receiveText()
    } catch (_: Exception) {
        return server.respondError(call, HttpStatusCode.BadRequest, "Invalid request body", requestId)
    }
    val body: JsonObject = try {
        // jsonObject throws when the top level is valid JSON but not an object (for example
        // `[1]`), so that case also ends up as Malformed JSON.
        server.json.parseToJsonElement(bodyText).jsonObject
    } catch (e: Exception) {
        return server.respondError(call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", requestId)
    }

    val model = body.stringOrNull("model")
    // A blank model such as "  " is rejected the same way as a missing one.
    if (model.isNullOrBlank()) {
        return server.respondError(call, HttpStatusCode.BadRequest, "Missing 'model' field", requestId)
    }

    // `input` is either a single string or an array of strings.
    val inputs: List<String> = when (val input = body["input"]) {
        is JsonArray -> input.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> listOf(input.content)
        else -> emptyList()
    }
    // Array elements that are not primitives, and JSON nulls, are dropped, so ["a", 1, null, {}]
    // becomes ["a", "1"]. An array with nothing usable left, or a non-string, non-array input, is
    // rejected here.
    if (inputs.isEmpty()) {
        return server.respondError(call, HttpStatusCode.BadRequest, "Missing or empty 'input' field", requestId)
    }

    try {
        val registry = server.embeddingRegistry
        val vectors: List<FloatArray> = if (registry != null) {
            val provider = registry.active() ?: run {
                // The status must be set before respond because the body is a plain JsonObject.
                // The return ends the handler so nothing else is sent.
                call.response.status(HttpStatusCode.ServiceUnavailable)
                return call.respond(buildJsonObject {
                    put("id", requestId)
                    putJsonObject("error") {
                        put("message", "No embedding provider available — load an engine model or start Ollama with nomic-embed-text pulled")
                        put("type", "engine_not_ready"); put("code", "engine_not_ready")
                    }
                })
            }
            // The requested model is not passed to the provider here.
            provider.embed(inputs)
        } else server.engineClient.embed(inputs, model)

        call.respond(
            buildJsonObject {
                put("id", requestId)
                put("object", "list")
                put("model", model)
                putJsonArray("data") {
                    vectors.forEachIndexed { index, vector ->
                        addJsonObject {
                            put("object", "embedding")
                            // index is the vector's position in the returned list.
                            put("index", index)
                            // Each Float is widened to Double for the JSON number.
                            putJsonArray("embedding") { vector.forEach { add(JsonPrimitive(it.toDouble())) } }
                        }
                    }
                }
                putJsonObject("usage") {
                    // Token usage is always reported as zero.
                    put("prompt_tokens", 0)
                    put("total_tokens", 0)
                }
            },
        )
    } catch (e: EngineException) {
        // This catch comes before the generic one, so engine errors from either embedding path
        // become 503 rather than 500.
        return call.let {
            it.response.status(HttpStatusCode.ServiceUnavailable)
            it.respond(buildJsonObject {
                put("id", requestId)
                putJsonObject("error") {
                    put("message", e.message ?: "Engine not ready")
                    put("type", "engine_not_ready")
                    put("code", "engine_not_ready")
                }
            })
        }
    } catch (e: Exception) {
        // Any other failure, including from the provider, is reported as 500 with the exception
        // message.
        return server.respondError(call, HttpStatusCode.InternalServerError, "Embeddings failed: ${e.message}", requestId)
    }
}
