/*
 * Reads the request body as text, parses it as a JSON object, picks out the generation settings
 * with defaults, builds a prompt from the messages array, and passes everything to the streaming
 * or non-streaming handler. Each stage that can fail answers 400 Bad Request with the request id
 * and returns early, so later stages only ever see a decoded body, a JSON object and a non-empty
 * messages array.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.GenerationConfig
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlin.reflect.typeOf
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlin.text.Charsets

/**
 * Handles both streaming and non-streaming chat completions.
 */
internal suspend fun LocalApiServer.handleChatCompletions(ctx: RoutingContext) {
    // The id is taken and the counter raised before any validation, so rejected requests are
    // counted too.
    val requestId = newRequestId()
    requestCount.incrementAndGet()

    val body = try {
        val charset = try {
            // With no charset parameter in Content-Type, the body is decoded as UTF-8.
            ctx.call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException("Illegal Content-Type format: ${ctx.call.request.headers["Content-Type"]}", e)
        }
        val nullableChannel: ByteReadChannel? = ctx.call.receiveNullable()
        // A null channel becomes an exception so it takes the same 400 path as a failed read.
        val rawBody = nullableChannel?.readRemaining()?.readText(charset)
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        rawBody
    } catch (e: Exception) {
        // This catch also traps the BadRequestException thrown for a bad Content-Type, so every
        // body-read failure gets this one generic message.
        respondError(ctx.call, HttpStatusCode.BadRequest, "Invalid request body", requestId)
        return
    }

    val json: JsonObject = try {
        // jsonObject throws when the top level is valid JSON but not an object, such as an array,
        // so that case is also reported as malformed.
        this.json.parseToJsonElement(body).jsonObject
    } catch (e: Exception) {
        respondError(ctx.call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", requestId)
        return
    }

    // Absent fields fall back to these defaults: an empty model, no streaming, 1024 tokens and
    // temperature 0.7.
    val model = json.stringOrNull("model") ?: ""
    val stream = json.booleanOrNull("stream") ?: false
    val maxTokens = json.intOrNull("max_tokens") ?: 1024
    val temperature = json.doubleOrNull("temperature") ?: 0.7

    // Build the prompt from the messages array
    val messagesArray: JsonArray? =
        json["messages"]?.getJsonArrayOrNull()

    // An empty array is rejected as well as a missing one, so buildChatPrompt always gets at least
    // one message.
    if (messagesArray == null || messagesArray.isEmpty()) {
        respondError(ctx.call, HttpStatusCode.BadRequest, "Missing or empty 'messages' array", requestId)
        return
    }

    val prompt = buildChatPrompt(messagesArray)
    val config = GenerationConfig(
        maxTokens = maxTokens,
        temperature = temperature
    )

    if (stream) {
        handleStreamingChatCompletion(ctx.call, requestId, model, prompt, config)
    } else {
        handleNonStreamingChatCompletion(ctx.call, requestId, model, prompt, config)
    }
}
