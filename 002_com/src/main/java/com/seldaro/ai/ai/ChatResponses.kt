/*
 * Turns one HTTP response from a streaming chat request into chunks on the given flow, or into a
 * retry decision for the caller. A non-200 status either throws ProviderError.BadResponse or sets
 * shouldRetry, and possibly retryDelayMs, through the shared Ref holders that the caller reads
 * after return. A 200 body is read as a server-sent event stream: non-empty text is emitted as it
 * arrives, function calls are gathered, and one done chunk ends the output.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.ByteReadChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal suspend fun GeminiProvider.handleChatResponse(
    response: HttpResponse,
    retryableStatuses: Set<Int>,
    attempt: Ref.IntRef,
    maxAttempts: Int,
    retryDelayMs: Ref.LongRef,
    shouldRetry: Ref.BooleanRef,
    flow: FlowCollector<ChatChunk>,
    emittedContent: Ref.BooleanRef,
) {
    val status = response.status.value
    if (status != 200) {
        val rawBody = response.bodyAsText()
        val errorMessage = parseGeminiErrorMessage(rawBody)
        val body = errorMessage ?: rawBody
        // This check runs before the retry test, so 401 and 403 are never retried even if they
        // appear in retryableStatuses.
        if (status == 401 || status == 403) {
            Logger.w("GeminiProvider", "auth error $status — not retrying")
            throw ProviderError.BadResponse(status, body)
        }
        // A retry happens only while another attempt remains: with maxAttempts 3, attempts 0 and 1
        // may retry and attempt 2 throws.
        if (status in retryableStatuses && attempt.element < maxAttempts - 1) {
            if (status == 429) {
                // Only a Retry-After of 1..30 seconds overrides the current delay.
                val retryAfterSecs = response.headers["Retry-After"]?.toLongOrNull()
                if (retryAfterSecs != null && retryAfterSecs in 1..30) {
                    retryDelayMs.element = retryAfterSecs * 1000L
                }
            }
            Logger.w(
                "GeminiProvider",
                "transient error $status — retrying in ${retryDelayMs.element}ms (attempt ${attempt.element + 1}/$maxAttempts)",
            )
            shouldRetry.element = true
            // Returns without reading a stream and leaves attempt unchanged.
            return
        }
        throw ProviderError.BadResponse(status, body)
    }

    val channel: ByteReadChannel = response.bodyAsChannel()
    val events = parseSseStream(channel)
    val functionCalls = mutableListOf<FunctionCall>()
    var doneEmitted = false

    events.collect { event ->
        val candidate = event.candidates?.firstOrNull() ?: return@collect
        candidate.content?.parts?.forEach { part ->
            when (part) {
                is GeminiPart.Text -> {
                    if (part.text.isNotEmpty()) {
                        emittedContent.element = true
                        flow.emit(ChatChunk(part.text))
                    }
                }
                is GeminiPart.FnCall -> {
                    if (shouldEmitFunctionCall(part.fnCall, functionCalls)) {
                        functionCalls.add(
                            FunctionCall(
                                id = "${part.fnCall.name}_${functionCalls.size}",
                                name = part.fnCall.name,
                                argsJson = part.fnCall.args ?: JsonObject(emptyMap()),
                            ),
                        )
                    }
                }
                is GeminiPart.InlineImage -> Unit
                GeminiPart.Unknown -> Unit
            }
        }
        val fr = candidate.finishReason
        // Only the first event with a finishReason produces a done chunk, which carries the calls
        // gathered up to then.
        if (!doneEmitted && !fr.isNullOrEmpty()) {
            doneEmitted = true
            flow.emit(
                ChatChunk("", if (functionCalls.isNotEmpty()) functionCalls.toList() else null, true),
            )
        }
    }

    // Makes sure the collector still gets a done chunk when the stream ends without any
    // finishReason.
    if (!doneEmitted) {
        Logger.d(
            "GeminiProvider",
            "SSE stream closed without a terminal finishReason — emitting synthetic done chunk " +
                "(functionCalls=${functionCalls.size})",
        )
        flow.emit(ChatChunk("", functionCalls.takeIf { it.isNotEmpty() }, true))
    }
}
