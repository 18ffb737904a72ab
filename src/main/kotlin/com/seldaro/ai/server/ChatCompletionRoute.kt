package com.seldaro.ai.server

import com.seldaro.ai.engine.GenerationConfig
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.jsonObject

/**
 * The `/v1/chat/completions` handler, OpenAI-compatible shape.
 *
 * 1. Validate the body: a non-empty `messages` array is required.
 * 2. If registry routing is enabled, resolve `model`: registry models are answered
 *    by the routing layer, unknown models get its unknown-model response.
 * 3. Otherwise fall back to the on-device engine with a prompt built from the messages.
 */
internal suspend fun LocalApiServer.handleChatCompletion(ctx: RoutingContext) {
    val call = ctx.call
    val reqId = newRequestId()
    // Counted before validation, so rejected and malformed requests are included.
    requestCount.incrementAndGet()

    val bodyText = try {
        call.receiveText()
    } catch (e: Exception) {
        return respondError(call, HttpStatusCode.BadRequest, "Invalid request body", reqId)
    }

    val parsed = try {
        // jsonObject throws when the top level is not an object, so a JSON array or primitive also
        // gets this 400.
        json.parseToJsonElement(bodyText).jsonObject
    } catch (e: Exception) {
        return respondError(call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", reqId)
    }

    // An absent model becomes the empty string, which still goes to the registry resolver.
    val model = parsed.stringOrNull("model") ?: ""
    val stream = parsed.booleanOrNull("stream") ?: false
    val maxTokens = parsed.intOrNull("max_tokens") ?: 1024
    val temperature = parsed.doubleOrNull("temperature") ?: 0.7
    val messagesArr = parsed["messages"]?.jsonArrayOrNull
    // Checked before routing, so every backend receives at least one message.
    if (messagesArr == null || messagesArr.isEmpty()) {
        return respondError(call, HttpStatusCode.BadRequest, "Missing or empty 'messages' array", reqId)
    }

    // ── IN-APP routing (takes precedence when enabled) ──────────────────────
    registryRouting?.let { reg ->
        when (val target = reg.resolve(model, openAiTargetLookup())) {
            is com.seldaro.ai.server.OpenAiTarget.Registry -> {
                // max_tokens is read again without the 1024 default, so the registry path receives
                // null when the client omits it.
                val sampling = OpenAiSampling(
                    maxTokens = parsed.intOrNull("max_tokens"),
                    temperature = temperature,
                    stop = openAiStop(parsed["stop"]),
                )
                // Returning here skips the engine backend header set below.
                return reg.respondChat(call, reqId, target.record, messagesArr, stream, sampling)
            }
            is com.seldaro.ai.server.OpenAiTarget.Unknown ->
                return reg.respondUnknown(call, reqId, model)
            is com.seldaro.ai.server.OpenAiTarget.Engine -> Unit // fall through to ON-DEVICE
        }
    }

    // Tells the client that the on-device engine served this request.
    call.response.header("x-seldaro-backend", "examplecorp-engine")

    val prompt = buildChatPrompt(messagesArr)
    val config = GenerationConfig(maxTokens, temperature, 0.0, 0, 0.0, null, 60, null)

    if (stream) {
        handleStreamingChatCompletion(call, reqId, model, prompt, config)
    } else {
        handleNonStreamingChatCompletion(call, reqId, model, prompt, config)
    }
}
