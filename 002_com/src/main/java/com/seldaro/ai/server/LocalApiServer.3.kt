package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.EngineException
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.GenerationConfig
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Local HTTP server that exposes an OpenAI-compatible completion API.
 *
 * @property engineClient  Used to run inference against local models
 * @property fimBuilder    Estimates token counts of generated text
 * @property activeGenerations Count of generations currently in progress
 */
class LocalApiServer constructor(
    private val engineClient: EngineClient,
    private val fimBuilder: FIMPromptBuilder,
    private val activeGenerations: AtomicInteger
) {
    companion object {
        val HARDCODED_LOCAL_MODELS = listOf(
            LocalModelDescriptor(
                id = "local-pending-download",
                name = "No Local Models Downloaded Yet",
                description = "You must use the 'Local Models' tab to download a quantised GGUF model first."
            )
        )
    }

    private suspend fun handleNonStreamingCompletion(
        call: ApplicationCall, reqId: String, model: String, prompt: String,
        config: GenerationConfig, promptTokenEstimate: Int
    ) {
        // The counter goes up before the try and comes down in the finally, so it stays balanced
        // even when prediction, post-processing or the response throws.
        activeGenerations.incrementAndGet()
        try {
            val tokens = mutableListOf<String>()
            // Every token is gathered before anything is sent, so the caller gets nothing until
            // the whole stream has finished.
            engineClient.predict(model, prompt, config, true).collect { token ->
                tokens.add(token.text)
            }

            // The joined text is post-processed as one string, and the count below is taken from
            // that result, so usage matches the returned text.
            val completionText = CompletionPostProcessor.process(tokens.joinToString(""))
            val completionTokens = fimBuilder.estimateTokenCount(completionText)

            recordLocalCompletion(model, promptTokenEstimate.toLong(), completionTokens.toLong())

            call.respond(buildJsonObject {
                put("id", reqId)
                put("object", "text_completion")
                put("model", model)
                // Creation time is in whole seconds; 12_345 ms becomes 12.
                put("created", System.currentTimeMillis() / 1000)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        put("text", completionText)
                        put("logprobs", JsonNull)
                        put("finish_reason", "stop")
                    }
                }
                putJsonObject("usage") {
                    put("prompt_tokens", promptTokenEstimate)
                    put("completion_tokens", completionTokens)
                    // For example, 40 prompt and 12 completion tokens give a total of 52.
                    put("total_tokens", promptTokenEstimate + completionTokens)
                }
            })
        } catch (e: EngineException) {
            // EngineException is matched before the general branch so engine failures keep their
            // own message prefix.
            call.respondError(HttpStatusCode.InternalServerError, "Engine error: ${e.message}", reqId)
        } catch (e: Exception) {
            call.respondError(HttpStatusCode.InternalServerError, "Completion failed: ${e.message}", reqId)
        } finally {
            activeGenerations.decrementAndGet()
        }
    }

}
