/*
 * Serves a text-completion POST by reading and parsing the JSON body, pulling sampling and FIM
 * fields with defaults, and then letting registry routing claim the model when routing is
 * configured. Otherwise it derives file content and cursor position from prompt and suffix,
 * gathers related context for the file path, and builds a FIM prompt. That prompt goes to the
 * streaming or non-streaming generator. A failure to read or parse the body answers 400 with the
 * request id.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.GenerationConfig
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.jsonObject

// Text-completion request (string prompt + `suffix`, FIM-style). A model that
// `registryRouting` resolves to the registry is forwarded there; only a
// local-engine model falls through to the FIM pipeline below.
internal suspend fun LocalApiServer.handleCompletionPost(post: RoutingContext) {
    val reqId = newRequestId()
    // The count rises before the body is read, so rejected and malformed requests are counted too.
    requestCount.incrementAndGet()

    val bodyText = try {
        post.call.receiveText()
    } catch (e: Exception) {
        respondError(post.call, HttpStatusCode.BadRequest, "Invalid request body", reqId); return
    }
    val body = try {
        json.parseToJsonElement(bodyText).jsonObject
    } catch (e: Exception) {
        respondError(post.call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", reqId); return
    }

    // Absent fields become empty strings, and the numeric defaults are 256 tokens and temperature
    // 0.2.
    val model = body.stringOrNull("model").orEmpty()
    val prompt = body.stringOrNull("prompt").orEmpty()
    val suffix = body.stringOrNull("suffix").orEmpty()
    val maxTokens = body.intOrNull("max_tokens") ?: 256
    val temperature = body.doubleOrNull("temperature") ?: 0.2
    var stopStrings = body.stringListOrNull("stop") ?: emptyList()
    val stream = body.booleanOrNull("stream") ?: false
    val filePath = body.stringOrNull("file_path").orEmpty()
    val language = body.stringOrNull("language").orEmpty()

    val routing = registryRouting
    if (routing != null) {
        when (val target = routing.resolve(model, targetLookup())) {
            is OpenAiTarget.Registry -> {
                // The raw nullable max_tokens is passed here instead of the 256 default, so the
                // registry can tell when the caller omitted it.
                routing.respondCompletion(post.call, reqId, target.record, prompt, stream,
                    OpenAiSampling(maxTokens = body.intOrNull("max_tokens"), temperature = temperature, stop = stopStrings))
                return
            }
            is OpenAiTarget.Unknown -> {
                routing.respondUnknown(post.call, reqId, model); return
            }
            // Engine models are served by the local engine below.
            is OpenAiTarget.Engine -> Unit
        }
    }
    // Only engine-served responses get this header, because both routing branches above return
    // first.
    post.call.response.header("x-seldaro-backend", "seldaro-engine")

    val fim = FimCompletionRequest.deriveInputs(prompt, suffix)
    // Any context-lookup exception is swallowed and leaves no snippets, so a bad file_path
    // degrades the prompt instead of failing the request.
    val contextSnippets = try {
        if (filePath.isNotBlank()) contextBuilder.buildContext(filePath, fim.cursorLine)
        else emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    val fullPrompt = fimBuilder.buildFIMPrompt(
        filePath = filePath,
        fileContent = fim.fileContent,
        cursorLine = fim.cursorLine,
        cursorCol = fim.cursorCol,
        relatedContext = contextSnippets,
    )

    val config = GenerationConfig(maxTokens = maxTokens, temperature = temperature, stopStrings = stopStrings)
    // Only the non-streaming path receives the prompt's estimated token count.
    if (stream) handleStreamingCompletion(post.call, reqId, model, fullPrompt.fullPrompt, config)
    else handleNonStreamingCompletion(post.call, reqId, model, fullPrompt.fullPrompt, config, fullPrompt.estimatedTokens)
}
