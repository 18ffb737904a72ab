package com.seldaro.ai.server

import com.seldaro.ai.engine.GenerationConfig

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining

import kotlin.text.Charsets

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Handles a FIM completion POST, either streaming or non-streaming
 * depending on `body.stream`.
 *
 * When `body.file_path` is supplied, [com.seldaro.ai.engine.SmartContextBuilder]
 * builds context for the cursor line. When absent or on failure we fall back
 * to an empty context list; the prompt/suffix split through
 * [FimCompletionRequest] still produces a working FIM block via
 * [com.seldaro.ai.engine.FIMPromptBuilder].
 */
internal suspend fun LocalApiServer.handleCompletionPost(post: RoutingContext) {
        val reqId = newRequestId()
        // This is counted before validation, so rejected requests are included.
        requestCount.incrementAndGet()
        val call = post.call

        val rawBody = try {
            // A missing charset defaults to UTF-8. A malformed Content-Type throws here, but the
            // outer catch turns it into the generic "Invalid request body" 400.
            val charset = try { call.request.contentCharset() ?: Charsets.UTF_8 }
                catch (cause: BadContentTypeFormatException) {
                    throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", cause)
                }
            // The body is read as raw bytes and decoded with the charset chosen above, so the
            // declared charset is honoured.
            val channel = call.receive<ByteReadChannel>()
            val remaining = channel.readRemaining().readText(charset)
            remaining
        } catch (e: Exception) {
            respondError(call, HttpStatusCode.BadRequest, "Invalid request body", reqId); return
        }

        val body: JsonObject = try {
            // A top-level value that parses but is not an object, such as an array, also throws
            // and returns a 400.
            json.parseToJsonElement(rawBody).jsonObject
        } catch (e: Exception) {
            respondError(call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", reqId); return
        }

        // Absent fields take these defaults: 256 tokens, temperature 0.2, non-streaming, no stop
        // strings.
        val modelId = body.stringOrNull("model") ?: ""
        val prompt = body.stringOrNull("prompt") ?: ""
        val suffix = body.stringOrNull("suffix") ?: ""
        val maxTokens = body.intOrNull("max_tokens") ?: 256
        val temperature = body.doubleOrNull("temperature") ?: 0.2
        val stop = body.stringListOrNull("stop") ?: emptyList()
        val stream = body.booleanOrNull("stream") ?: false
        val filePath = body.stringOrNull("file_path") ?: ""
        val language = body.stringOrNull("language") ?: ""

        // Map raw payload → cursor metadata that SmartContextBuilder can use
        val split = FimCompletionRequest.deriveInputs(prompt, suffix)
        @Suppress("TooGenericExceptionCaught")
        val contextFiles = try {
            // A whitespace-only path also skips context building, and any builder failure yields
            // empty context rather than failing the request.
            if (filePath.isBlank()) emptyList() else contextBuilder.buildContext(filePath, split.cursorLine)
        } catch (_: Exception) {
            emptyList()
        }

        // Without context the prompt/suffix split is itself the FIM block
        // (prompt before cursor, suffix after).
        @Suppress("TooGenericExceptionCaught")
        val fimPrompt = fimBuilder.buildFIMPrompt(
            filePath,
            split.fileContent,
            split.cursorLine,
            split.cursorCol,
            contextFiles,
        )

        // The remaining sampling parameters keep their defaults.
        val config = GenerationConfig(
            maxTokens = maxTokens,
            temperature = temperature,
            stopStrings = stop,
        )

        if (stream) {
            handleStreamingCompletion(call, reqId, modelId, fimPrompt.fullPrompt, config)
        } else {
            handleNonStreamingCompletion(call, reqId, modelId, fimPrompt.fullPrompt, config, fimPrompt.estimatedTokens)
        }
    }
