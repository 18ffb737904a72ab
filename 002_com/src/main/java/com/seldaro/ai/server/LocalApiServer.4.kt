package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.GenerationConfig
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondTextWriter
import java.util.concurrent.atomic.AtomicInteger

class LocalApiServer(
    private val engineClient: EngineClient,
    private val fimBuilder: FIMPromptBuilder,
    private val activeGenerations: AtomicInteger
) {

    private suspend fun handleStreamingCompletion(
        call: ApplicationCall,
        reqId: String,
        model: String,
        prompt: String,
        config: GenerationConfig
    ) {
        // Incremented just before the try, so the finally block pairs it with exactly one
        // decrement.
        activeGenerations.incrementAndGet()
        val collected = StringBuilder()
        try {
            call.respondTextWriter(ContentType.Text.EventStream) {
                engineClient.predict(model, prompt, config, true)
                    .collect { token ->
                        collected.append(token)
                        write("data: $token\n\n")
                        // Flushing per token sends each one to the client at once.
                        flush()
                    }
                // Sent only when predict completes without throwing, telling the client the stream
                // ended normally.
                write("data: [DONE]\n\n")
                flush()
            }
            // Usage is recorded only after the whole stream was written, so a failed stream
            // records nothing. Both counts are estimates from fimBuilder.
            val promptTokens = fimBuilder.estimateTokenCount(prompt)
            val completionTokens = fimBuilder.estimateTokenCount(collected.toString())
            recordLocalCompletion(model, promptTokens, completionTokens)
        } catch (e: Exception) {
            // A failure while reporting the error is ignored; the counter is still released below.
            try {
                call.respondError(
                    HttpStatusCode.InternalServerError,
                    "Stream error: ${e.message}",
                    reqId
                )
            } catch (_: Exception) { }
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

}
