/*
 * Turns each server-sent event of a streaming response into ChatChunk emissions on a downstream
 * collector. Each event's data is parsed as JSON, and any token usage is logged. Text parts are
 * forwarded immediately, while function calls accumulate in a shared list. A recognized finish
 * reason sets the done flag and emits a final chunk, which carries the accumulated calls only for
 * STOP or MAX_TOKENS. The two flags and the call list are passed in, so their state stays visible
 * to whoever created this collector.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import kotlin.collections.emptyMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Collects [SseEvent]s from the Gemini SSE stream and forwards parsed chunks. */
private class ChatEventCollector(
    private val provider: GeminiProvider,
    private val flow: FlowCollector<ChatChunk>,
    private val emittedContent: Ref.BooleanRef,
    private val functionCalls: MutableList<ToolCallData>,
    private val doneEmitted: Ref.BooleanRef,
) : FlowCollector<SseEvent> {

    override suspend fun emit(value: SseEvent) {
        // Once the coroutine is no longer active, events are ignored, so a cancelled stream stops
        // forwarding chunks.
        if (!currentCoroutineContext().isActive) return
        val data = value.data
        if (data.isEmpty()) return

        // Data that is not a JSON object is dropped silently instead of failing the whole stream.
        val parsed = try {
            provider.json.parseToJsonElement(data).jsonObject
        } catch (_: Exception) {
            return
        }

        parsed["usageMetadata"]?.let { usage ->
            val usageObj = usage.jsonObject
            val prompt = usageObj["promptTokenCount"]?.jsonPrimitive?.content
            val output = usageObj["candidatesTokenCount"]?.jsonPrimitive?.content
            if (prompt != null || output != null) {
                Logger.d("GeminiProvider", "tokens: prompt=$prompt, output=$output")
            }
        }

        // Only the first candidate is read; an event without candidates, content or parts ends
        // here, after the usage logging.
        val candidates = parsed["candidates"] ?: return
        val candidatesArr = candidates.jsonArray
        if (candidatesArr.isEmpty()) return
        val first = candidatesArr[0].jsonObject
        val content = first["content"] ?: return
        val contentObj = content.jsonObject
        val parts = (contentObj["parts"] ?: return).jsonArray
        val finishReason = first["finishReason"]?.jsonPrimitive?.content

        for (partElem in parts) {
            val part = partElem.jsonObject
            val text = part["text"]?.jsonPrimitive?.content
            if (!text.isNullOrEmpty()) {
                // Each non-empty text part goes out at once as a non-final chunk, and
                // emittedContent records that some text reached the consumer.
                flow.emit(ChatChunk(text, null, false))
                emittedContent.element = true
            }
            val fc = part["functionCall"]?.jsonObject
            if (fc != null) {
                // A call missing its name or args gets an empty name or an empty object instead of
                // being skipped.
                val name = fc["name"]?.jsonPrimitive?.content ?: ""
                val args = fc["args"]?.jsonObject ?: JsonObject(emptyMap())
                functionCalls.add(ToolCallData(null, FunctionCallData(name, args)))
            }
        }

        // A missing or unrecognized reason emits nothing, so later events can still add parts.
        when (finishReason) {
            null -> Unit
            "SAFETY" -> {
                doneEmitted.element = true
                // A safety stop sends a placeholder message, then a separate empty final chunk,
                // and drops any collected calls.
                flow.emit(ChatChunk("[Response blocked by safety filter]", null, false))
                flow.emit(ChatChunk("", null, true))
            }
            "STOP", "MAX_TOKENS" -> {
                doneEmitted.element = true
                // With two collected calls, this final chunk carries both; with none, ifEmpty
                // yields null instead of an empty list.
                flow.emit(ChatChunk("", functionCalls.ifEmpty { null }, true))
            }
            "RECITATION", "LANGUAGE", "OTHER",
            "BLOCKLIST", "PROHIBITED_CONTENT", "SPII",
            "MALFORMED_FUNCTION_CALL",
            -> {
                // These other terminal reasons end the stream with an empty final chunk and no
                // tool calls.
                doneEmitted.element = true
                flow.emit(ChatChunk("", null, true))
            }
        }
    }
}
