package com.seldaro.ai.server

import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.UsageSource
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.GenerationConfig
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondTextWriter
import kotlinx.serialization.json.JsonArray
import java.util.concurrent.atomic.AtomicInteger

class LocalApiServer(
    internal val engineClient: EngineClient,
    internal val fimBuilder: FIMPromptBuilder,
    private val usageRecorder: UsageRecorder?,
) {
    internal val activeGenerations = AtomicInteger()

    /**
     * Streams the generated tokens as server-sent events, ending with `data: [DONE]`,
     * then records the local usage. Errors before the stream ends are answered with a 500.
     */
    internal suspend fun handleStreamingChatCompletion(
        call: ApplicationCall,
        reqId: String,
        model: String,
        chatPrompt: String,
        config: GenerationConfig,
    ) {
        // The finally block decrements on every exit path, so the count stays balanced even when
        // the error reply throws.
        activeGenerations.incrementAndGet()
        // Holds every emitted token so completion tokens are estimated from the full streamed
        // text.
        val streamed = StringBuilder()
        try {
            // The inner catch turns failures from the engine, the writer or usage recording into a
            // 500 reply; the outer catch only absorbs a failure of that reply.
            try {
                call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                    engineClient.predict(model, chatPrompt, config, true)
                        .collect { token ->
                            streamed.append(token)
                            emitChatChunk(this, reqId, model, token)
                        }
                    write("data: [DONE]\n\n")
                    flush()
                }
                // Reached only after the writer block returns, so a stream that fails midway
                // records no usage.
                recordLocalCompletion(
                    model,
                    fimBuilder.estimateTokenCount(chatPrompt),
                    fimBuilder.estimateTokenCount(streamed.toString()),
                )
            } catch (e: Exception) {
                call.respondError(HttpStatusCode.InternalServerError, "Stream error: ${e.message}", reqId)
            }
        } catch (_: Exception) {
            // A failed error reply is ignored.
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

    private suspend fun recordLocalCompletion(model: String, promptTokens: Long, completionTokens: Long) {
        val recorder = usageRecorder ?: return
        recorder.record(UsageSource.COMPLETION, "local-ml", model, promptTokens, completionTokens, true)
    }

    /** Builds a ChatML prompt; messages without an object, role or content are skipped. */
    internal fun buildChatPrompt(messages: JsonArray): String = buildString {
        for (element in messages) {
            val msg = element.jsonObjectOrNull ?: continue
            val role = msg.stringOrNull("role") ?: continue
            val content = msg.stringOrNull("content") ?: continue
            append("<|im_start|>$role\n")
            append("$content<|im_end|>\n")
        }
        // Always appended, even for an empty or fully skipped array, leaving an open assistant
        // turn.
        append("<|im_start|>assistant\n")
    }

    internal suspend fun ApplicationCall.requireBearer(requestId: String): Boolean =
        resolveCredential(requestId) != null
}
