/*
 * Turns one HTTP response of a streaming chat request into ChatChunk emissions, inside a retry
 * loop owned by the caller. State is shared through Ref holders: the caller reads shouldRetry and
 * retryDelayMs after handle returns, and emittedContent records that text reached the collector.
 * An error status either flags a retry or throws, and a 200 body is read as server-sent events,
 * streaming text and merging tool-call fragments until a closing chunk is emitted.
 */
package com.seldaro.ai.ai

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class ChatResponseHandler(
    private val provider: OpenAIProvider,
    private val retryableStatuses: Set<Int>,
    private val attempt: Ref.IntRef,
    private val maxAttempts: Int,
    private val retryDelayMs: Ref.LongRef,
    private val shouldRetry: Ref.BooleanRef,
    private val flowCollector: FlowCollector<ChatChunk>,
    private val emittedContent: Ref.BooleanRef,
) {
    suspend fun handle(response: HttpResponse) {
            val httpStatus = response.status.value
            if (httpStatus != 200) {
                val raw = response.bodyAsText()
                // Falls back to the raw body when no OpenAI-style error message can be extracted
                // from it.
                val errorMsg = provider.parseOpenAiErrorMessage(raw) ?: raw
                // Retries only while attempts remain: with maxAttempts = 3, attempt values 0 and 1
                // set the flag and attempt 2 falls through to the throw.
                if (httpStatus in retryableStatuses && attempt.element < maxAttempts - 1) {
                    // Honour Retry-After (1..30 seconds) for rate-limit (429) responses.
                    if (httpStatus == 429) {
                        // A Retry-After of 5 sets the delay to 5000 ms, while values outside 1..30
                        // or non-numeric ones such as a date leave retryDelayMs as the caller set
                        // it.
                        response.headers["Retry-After"]
                            ?.toLongOrNull()
                            ?.takeIf { it in 1L..30L }
                            ?.let { retryDelayMs.element = it * 1_000L }
                    }
                    shouldRetry.element = true
                    return  // the caller moves on to the next attempt
                }
                throw ProviderError.BadResponse(httpStatus, errorMsg)
            }

            val channel = response.bodyAsChannel()
            val events = parseSseStream(channel)

            // Both collections live for the whole stream so that accumulate can merge tool-call
            // fragments arriving in successive events.
            val toolCallAccum = mutableListOf<OpenAIProvider.AccumulatedToolCall>()
            val toolCallsStarted = mutableMapOf<Int, Int>()
            var finishReason: String? = null
            // Records whether a done event arrived, so the fallback closing chunk below is sent
            // only when the stream ended without one.
            var sawDone = false

            events.collect { event ->
                if (event.isDone) {
                    sawDone = true
                    // The closing chunk carries the merged tool calls, or null when there were
                    // none, and the last finish_reason seen.
                    flowCollector.emit(
                        ChatChunk(
                            text = "",
                            toolCalls = toolCallAccum
                                .map { it.toToolCallData(provider.json) }
                                .takeIf { it.isNotEmpty() },
                            isComplete = true,
                            finishReason = finishReason,
                        )
                    )
                    return@collect
                }
                // Event data that is not a JSON object is skipped rather than failing the stream.
                val json = runCatching {
                    provider.json.parseToJsonElement(event.data).jsonObject
                }.getOrNull() ?: return@collect

                // Only the first choice is read, and any later choices are ignored.
                val choice = json["choices"]?.jsonArray?.firstOrNull()?.jsonObject
                if (choice != null) {
                    val delta = choice["delta"]?.jsonObject
                    if (delta != null) {
                        // Text content.
                        val textDelta = delta["content"]
                            ?.jsonPrimitive?.contentOrNull.orEmpty()

                        if (textDelta.isNotEmpty()) {
                            emittedContent.element = true
                            flowCollector.emit(
                                ChatChunk(
                                    text = textDelta,
                                    isComplete = false,
                                )
                            )
                        }

                        // Tool-call delta accumulation.
                        val deltaToolCalls = delta["tool_calls"]?.jsonArray
                        if (deltaToolCalls != null) {
                            for (tcJson in deltaToolCalls) {
                                OpenAIProvider.accumulate(tcJson.jsonObject, toolCallAccum, toolCallsStarted)
                            }
                        }
                    }

                    // A later non-null finish_reason overwrites an earlier one, and a null value
                    // keeps the previous reason.
                    choice["finish_reason"]?.jsonPrimitive?.contentOrNull?.let { reason ->
                        finishReason = reason
                    }
                }
            }

            // Emit completed tool calls if we have them.
            if (!sawDone) {
                // The stream ended without a done event, so it is closed anyway with any merged
                // tool calls but no finish reason.
                val completedToolCalls = toolCallAccum
                    .map { it.toToolCallData(provider.json) }
                    .takeIf { it.isNotEmpty() }
                flowCollector.emit(
                    ChatChunk(
                        text = "",
                        toolCalls = completedToolCalls,
                        isComplete = true,
                    )
                )
            }
    }
}
