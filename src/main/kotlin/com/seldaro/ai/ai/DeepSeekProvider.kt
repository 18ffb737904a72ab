/*
 * Connects the app's AIProvider contract to the DeepSeek chat completions service. The API key is
 * read from credential storage on every use. validateApiKey checks a key against the models
 * endpoint, and listModels returns a fixed catalogue that chat consults for tool support. chat
 * translates messages and tools into one request body, streams the reply as server-sent "data: "
 * lines, and turns content deltas into text chunks. Tool-call fragments are merged into
 * AccumulatedToolCall entries keyed by index until a finish reason releases them. fillInMiddle is
 * a separate non-streaming completion that returns an empty string when it fails.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * DeepSeek provider using the OpenAI-compatible chat completions API.
 * Streaming tool-call fragments are accumulated by `index` and emitted as
 * complete tool calls when the stream finishes them.
 */
class DeepSeekProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient
) : AIProvider {

    override val name = "DeepSeek"
    override val identifier = "deepseek"

    /**
     * Shared root for every request; each call appends its own path to it.
     */
    private val baseUrl = "https://api.deepseek.com/v1"
    /**
     * One parser instance serves stream lines, error bodies and tool-call arguments.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Not cached: each access asks storage again, so a key saved later is seen by the next call.
     */
    private val apiKey: String?
        get() = credentialStorage.get("deepseek_api_key")

    /**
     * Only checks that a non-empty key is stored and makes no request, so a revoked key still
     * reports as available.
     */
    override suspend fun isAvailable(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * Tests the key passed in, not the stored one, by listing models with it. Only a 200 response
     * counts as success.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key fails at once without a request and is marked non-transient, because
        // retrying cannot help.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // Hard timeout: 10s.
            // `isTransient` separates unrecoverable (401/403) from try-again (429/5xx/timeout/network).
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models") {
                    bearerAuth(apiKey)
                }
                val status = response.status.value
                // Examples: 403 gives "Invalid API key" (non-transient), 502 gives "HTTP 502 — try
                // again shortly" (transient), and 404 gives "HTTP 404" (non-transient).
                when (status) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429, in 500..599 -> ValidationResult.Failure(
                        "HTTP $status — try again shortly",
                        isTransient = true
                    )
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (ce: CancellationException) {
            // withTimeout signals expiry with TimeoutCancellationException, a subclass of
            // CancellationException. Only that case becomes a transient failure; any other
            // cancellation is rethrown so the caller's cancellation still propagates. This catch
            // must come before the Exception catch, which would otherwise swallow it.
            if (ce is TimeoutCancellationException) {
                Logger.w("DeepSeekProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
                ValidationResult.Failure("Timed out", isTransient = true)
            } else throw ce
        } catch (e: Exception) {
            // Any other exception, for example a connection failure, is logged with its cause
            // before being reported.
            Logger.w("DeepSeekProvider", "validateApiKey failed: ${e.message}", e)
            // Network errors are treated as transient.
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /**
     * Static and offline. chat reads each entry's top-level supportsTools, not
     * capabilities.supportsTools, to decide whether tools are sent.
     */
    override suspend fun listModels(): List<AIModel> {
        return listOf(
            AIModel(
                id = "deepseek-chat",
                displayName = "DeepSeek-V3",
                provider = identifier,
                contextWindow = 128_000,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 128_000,
                    supportsVision = true,
                    supportsTools = true,
                    supportsStreaming = true
                )
            ),
            AIModel(
                id = "deepseek-v3",
                displayName = "DeepSeek-V3 (alias)",
                provider = identifier,
                contextWindow = 128_000,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 128_000,
                    supportsVision = true,
                    supportsTools = true,
                    supportsStreaming = true
                )
            ),
            AIModel(
                id = "deepseek-reasoner",
                displayName = "DeepSeek-R1",
                provider = identifier,
                contextWindow = 64_000,
                supportsTools = false,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 64_000,
                    supportsVision = false,
                    supportsTools = true,
                    supportsStreaming = true
                )
            ),
            AIModel(
                id = "deepseek-coder",
                displayName = "DeepSeek-Coder-V2",
                provider = identifier,
                contextWindow = 128_000,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 128_000,
                    supportsVision = true,
                    supportsTools = true,
                    supportsStreaming = true
                )
            )
        )
    }

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection reads the key
     * again and starts a fresh request sequence.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> = flow {
        val key = apiKey
        // The missing-key error is thrown on collection, not when chat is called.
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // The reasoner flag only controls the extra thinking header added to each attempt.
        val isReasoner = model == "deepseek-reasoner"

        val messagesJson = translateMessages(messages)
        // For a model id not in the catalogue, modelEntry is null and tools are assumed supported.
        val modelEntry = listModels().firstOrNull { it.id == model }
        val supportsTools = modelEntry?.supportsTools ?: true
        // When tools are unsupported they are dropped. A note chunk is emitted before any request,
        // but only if the caller actually supplied tools.
        val toolsJson = if (supportsTools) translateTools(tools) else emptyList<JsonObject>().also {
            if (tools.isNotEmpty()) {
                emit(ChatChunk(text = "Note: model $model does not support tool calls; tools were ignored."))
            }
        }

        // Built once and reused unchanged by every retry attempt.
        val body = buildJsonObject {
            put("model", model)
            put("messages", messagesJson)
            put("stream", true)
            if (toolsJson.isNotEmpty()) {
                put("tools", JsonArray(toolsJson))
            }
        }.toString()

        // The estimate runs over the serialized messages JSON, and its only use below is the
        // 2000-token threshold for the cache header.
        val estimatedInputTokens = TokenEstimator.estimate(messagesJson.toString(), model)

        val maxAttempts = 3
        // Retry table: codes to retry, and their backoff intervals
        val retryCodes = setOf(429, 500, 503)
        // The delay index is minOf(attempt, 2). With three tries, only two waits happen: 1000 ms
        // before the second attempt and 2000 ms before the third.
        val retryDelays = longArrayOf(1000L, 2000L, 4000L) // 3 tries total
        var attempt = 0
        // Set on the first "data: " line of any attempt and never reset. From then on no retry is
        // made, so text already emitted to the collector is not repeated.
        var emittedContent = false

        while (true) {
            var shouldRetry = false
            // Chosen from the attempt count before this try, so it is the wait used if this try
            // asks for a retry.
            val retryDelayMs = retryDelays[minOf(attempt, retryDelays.size - 1)]
            try {
                // preparePost with execute keeps the response open only inside the block, which is
                // why the whole body is read there.
                httpClient.preparePost("$baseUrl/chat/completions") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(key)
                    setBody(body)
                    // Large prompts ask for prefix caching.
                    if (estimatedInputTokens > 2000) {
                        header("X-DeepSeek-Cache-Control", "force-cache")
                    }
                    // Flag thinking mode for the reasoner model.
                    if (isReasoner) {
                        header("X-DeepSeek-Thinking", "enabled")
                    }
                }.execute { response: HttpResponse ->
                    if (response.status.value != 200) {
                        // Up to 600 characters of the error body are kept. If reading it fails,
                        // the body is treated as empty so the status can still be reported.
                        val errBody = try {
                            response.bodyAsText().take(600)
                        } catch (_: Exception) {
                            ""
                        }
                        val status = response.status.value
                        Logger.w(
                            "DeepSeekProvider",
                            "stream returned non-200 status=$status body=${errBody.take(400)}"
                        )
                        // Retries only for 429, 500 or 503, only before any data line, and only on
                        // attempts 0 and 1. Example: 503 on attempt 0 sets shouldRetry, while 503
                        // on attempt 2 throws BadResponse.
                        if (status in retryCodes && emittedContent.not() && attempt < maxAttempts - 1) {
                            // Retryable status before any content: the outer loop backs off and tries again.
                            shouldRetry = true
                            // Leaves the block without throwing; the outer loop reads shouldRetry
                            // and does the backoff.
                            return@execute
                        }
                        // Uses the structured error text when the body parses, otherwise the raw
                        // (possibly empty) body.
                        throw ProviderError.BadResponse(status, parseDeepSeekErrorMessage(errBody) ?: errBody)
                    }

                    // The body is read incrementally, line by line, so chunks reach the collector
                    // as they arrive.
                    val channel = response.bodyAsChannel()
                    // Created fresh for each attempt, so fragments from a failed attempt never mix
                    // into the next one.
                    val accumulatedToolCalls = mutableMapOf<Int, AccumulatedToolCall>()
                    var streamFinished = false

                    while (true) {
                        // A null line means the channel closed. This ends the read even when no
                        // finish marker arrived, and the attempt then counts as a success.
                        val line = channel.readUTF8Line() ?: break

                        // Blank separators and other non-data lines are skipped and do not mark
                        // content as emitted.
                        if (!line.startsWith("data: ")) continue
                        emittedContent = true
                        val data = line.removePrefix("data: ").trim()
                        // The literal [DONE] marker ends the stream with no further parsing.
                        if (data == "[DONE]") {
                            // End of stream
                            streamFinished = true
                            break
                        }

                        // A data line that is not valid JSON, or not an object, is skipped
                        // silently instead of failing the stream.
                        val obj = runCatching { json.parseToJsonElement(data) }
                            .getOrNull()?.jsonObject ?: continue

                        // Expected shape: { "choices": [ { "delta": {...}, "finish_reason": "..." } ] }
                        val choices = obj["choices"]?.jsonArray ?: continue
                        // Each choice in a line is handled in order until one carries a finish
                        // reason.
                        for (choice in choices) {
                            val c = choice.jsonObject
                            val finishReason = c["finish_reason"]?.jsonPrimitive?.contentOrNull
                            val delta = c["delta"]?.jsonObject

                            // --- Text / Content streaming ---
                            val contentDelta = delta?.get("content")?.jsonPrimitive?.contentOrNull
                            // Null or empty content deltas produce no chunk, so the collector only
                            // sees non-empty text.
                            if (!contentDelta.isNullOrEmpty()) {
                                emit(ChatChunk(text = contentDelta))
                            }

                            // --- Tool call streaming (OpenAI function-call format) ---
                            val toolCalls = delta?.get("tool_calls")?.jsonArray
                            if (toolCalls != null) {
                                for (tc in toolCalls) {
                                    val tcObj = tc.jsonObject
                                    // A fragment without an index is treated as index 0, so
                                    // unindexed fragments all merge into one call.
                                    val tcIndex = tcObj["index"]?.jsonPrimitive?.intOrNull ?: 0
                                    val accumulator = accumulatedToolCalls.getOrPut(tcIndex) {
                                        AccumulatedToolCall()
                                    }
                                    // Later fragments usually omit id, type and name, so the elvis
                                    // keeps the value from the earlier fragment.
                                    accumulator.id = tcObj["id"]?.jsonPrimitive?.contentOrNull ?: accumulator.id
                                    accumulator.type = tcObj["type"]?.jsonPrimitive?.contentOrNull ?: accumulator.type

                                    val fn = tcObj["function"]?.jsonObject
                                    accumulator.functionName =
                                        fn?.get("name")?.jsonPrimitive?.contentOrNull ?: accumulator.functionName
                                    val argsChunk =
                                        fn?.get("arguments")?.jsonPrimitive?.contentOrNull
                                    // Argument fragments are raw JSON text pieces. They are only
                                    // concatenated here and parsed once, when the call is emitted.
                                    if (!argsChunk.isNullOrEmpty()) {
                                        accumulator.argumentsBuffer.append(argsChunk)
                                    }
                                }
                            }

                            // --- Finish reasons ---
                            if (finishReason != null) {
                                // Any finish reason ends the read after the current line.
                                streamFinished = true
                                // Example: fragments at indexes 1 then 0 are emitted as 0 then 1,
                                // each as its own chunk. The map is then cleared so nothing is
                                // emitted twice.
                                if (finishReason == "tool_calls") {
                                    // Emit every accumulated tool call in index order.
                                    for (index in accumulatedToolCalls.keys.sorted()) {
                                        val acc = accumulatedToolCalls[index]!!
                                        emit(ChatChunk(toolCall = acc.toToolCallData(json)))
                                    }
                                    accumulatedToolCalls.clear()
                                    // Skips the remaining choices in this line; the read loop then
                                    // stops on streamFinished.
                                    break // out of each choice loop
                                }
                                // "stop", "length", "content_filter" → finish non-tool calls
                                if (accumulatedToolCalls.size == 1) {
                                    // Single tool call accumulated but finish_reason is not "tool_calls":
                                    // emit what we have.
                                    val index = accumulatedToolCalls.keys.sorted().single()
                                    // Only exactly one pending call is released for a non-tool
                                    // finish reason. With two or more pending, none are emitted
                                    // before the read stops.
                                    val acc = accumulatedToolCalls.getValue(index)
                                    emit(ChatChunk(toolCall = acc.toToolCallData(json)))
                                    accumulatedToolCalls.clear()
                                }
                                break // out of each choice loop
                            }
                        }
                        // Checked after each line so a finish reason seen inside the choice loop
                        // also ends the read loop.
                        if (streamFinished) break // out of while(true) read loop
                    }
                }
            } catch (e: ProviderError) {
                // ProviderError, including BadResponse thrown inside execute, is rethrown as is
                // and never retried.
                throw e
            } catch (e: Exception) {
                // Errors before the first streamed data are retried while attempts remain
                if (emittedContent) throw e
                // A failure before any data line is retried on attempts 0 and 1. On attempt 2 it
                // is rethrown.
                if (attempt < maxAttempts - 1) {
                    shouldRetry = true
                } else {
                    throw e
                }
            }
            // Before the wait, the collector receives a visible "[Retrying...]" text chunk. That
            // emit does not set emittedContent, so later retries stay possible.
            if (shouldRetry && attempt < maxAttempts - 1) {
                attempt++
                emit(ChatChunk(text = "[Retrying...]"))
                delay(retryDelayMs)
                continue
            }
            // Reached after a completed read or a closed stream; errors have already left the loop
            // by throwing.
            break // Success (or terminal stream error)
        }
    }

    /**
     * Fill-in-the-middle completion.
     * Uses the `deepseek-coder` model by default; not streaming.
     */
    suspend fun fillInMiddle(prefix: String, suffix: String, model: String = "deepseek-coder"): String {
        // With no stored key, returns "" without making a request.
        val key = apiKey ?: return ""
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prefix)
            put("suffix", suffix)
            // Caps the generated middle section at 128 tokens.
            put("max_tokens", 128)
            put("stream", false)
        }.toString()

        return try {
            // Sends prefix as prompt and suffix as suffix to the beta completions path, asking for
            // the text between them.
            httpClient.preparePost("$baseUrl/beta/completions") {
                contentType(ContentType.Application.Json)
                bearerAuth(key)
                setBody(body)
            }.execute { response: HttpResponse ->
                if (response.status.value != 200) return@execute ""
                val text = response.bodyAsText()
                val obj = json.parseToJsonElement(text).jsonObject
                // Only the first choice's text is used. A missing choices array or text field
                // gives "".
                obj["choices"]?.jsonArray?.firstOrNull()
                    ?.jsonObject?.get("text")?.jsonPrimitive?.content ?: ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    // ===================== Message & Tool Translation =====================

    private fun translateMessages(messages: List<ChatMessage>) = buildJsonArray {
        // Each message subtype maps to one role object, in the same order as the input list.
        for (msg in messages) {
            when (msg) {
                is ChatMessage.System -> add(
                    buildJsonObject {
                        put("role", "system")
                        put("content", msg.content)
                    }
                )
                is ChatMessage.User -> add(
                    buildJsonObject {
                        put("role", "user")
                        put("content", msg.content)
                    }
                )
                is ChatMessage.Assistant -> add(
                    buildJsonObject {
                        put("role", "assistant")
                        // Empty content is left out instead of sent as an empty string, for
                        // example on an assistant turn that only carries tool calls.
                        if (msg.content.isNotEmpty()) put("content", msg.content)
                        msg.toolCalls?.let { calls ->
                            put("tool_calls", buildJsonArray {
                                for (tc in calls) {
                                    add(buildJsonObject {
                                        // The id is written only when present, so calls without
                                        // one are sent without an id field.
                                        tc.id?.let { put("id", it) }
                                        put("type", "function")
                                        put("function", buildJsonObject {
                                            put("name", tc.function.name)
                                            // Arguments are stored as a JSON object but sent
                                            // serialized as a string, the form the tool_calls
                                            // entries carry.
                                            put("arguments", tc.function.arguments.toString())
                                        })
                                    })
                                }
                            })
                        }
                    }
                )
                is ChatMessage.Tool -> add(
                    buildJsonObject {
                        put("role", "tool")
                        put("content", msg.content)
                        // tool_call_id ties this result to the assistant call it answers, and is
                        // omitted when null.
                        msg.toolCallId?.let { put("tool_call_id", it) }
                    }
                )
            }
        }
    }

    /**
     * Wraps each definition as a function tool, passing its input schema through unchanged as
     * parameters.
     */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> {
        return tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.inputSchema)
                })
            }
        }
    }

    /**
     * Builds a one-line message from the `error` object (message, type, code)
     * of an HTTP body, or returns null if the body has no such object or
     * cannot be parsed.
     */
    private fun parseDeepSeekErrorMessage(body: String): String? {
        // Example: {"error":{"message":"Bad","code":"x"}} gives "Bad [code=x]". An error object
        // with only a type gives "[type=t]" once trimmed. Any parse failure returns null, and the
        // caller then falls back to the raw body.
        return try {
            val obj = json.parseToJsonElement(body).jsonObject
            val err = obj["error"]?.jsonObject ?: return null
            val msg = err["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val type = err["type"]?.jsonPrimitive?.content
            val code = err["code"]?.jsonPrimitive?.content
            buildString {
                if (msg != null) append(msg)
                if (type != null) append(" [type=$type]")
                if (code != null) append(" [code=$code]")
            }.trim().takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        /**
         * Bounds the whole validation request, including the response, at 10 seconds.
         */
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }

    /**
     * Collects the streamed fragments of one tool call:
     * - the first fragment for an index carries id, type and function name
     * - later fragments append to the arguments text buffer
     */
    private class AccumulatedToolCall {
        /**
         * id, type and functionName keep the last non-null value seen; chat overwrites them
         * fragment by fragment.
         */
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        val argumentsBuffer = StringBuilder()

        /**
         * Produces the final call once all fragments are in. Missing parts fall back to a null id
         * and an empty name.
         */
        fun toToolCallData(json: Json): ToolCallData {
            val argsString = argumentsBuffer.toString()
            // A blank buffer means no argument fragments were sent, so it becomes an empty object
            // instead of a parse error.
            val parsedArgs: JsonObject? = if (argsString.isBlank()) {
                JsonObject(emptyMap())
            } else {
                // Example: truncated text such as {"path":"a" fails to parse. Valid JSON that is
                // not an object, such as [1], also throws on the jsonObject conversion. Both cases
                // give null and take the malformed branch.
                try {
                    json.parseToJsonElement(argsString).jsonObject
                } catch (_: Exception) {
                    null // malformed JSON
                }
            }

            return if (parsedArgs != null) {
                ToolCallData(
                    id = id,
                    function = FunctionCallData(
                        name = functionName ?: "",
                        arguments = parsedArgs
                    )
                )
            } else {
                // Malformed JSON: keep the raw text with an error marker
                ToolCallData(
                    id = id,
                    function = FunctionCallData(
                        name = functionName ?: "",
                        arguments = buildJsonObject {
                            // At most 2000 characters of the raw argument text are kept beside the
                            // error marker.
                            put("_raw", argsString.take(2000))
                            put("_error", "arguments JSON was malformed")
                        }
                    ),
                    malformed = true
                )
            }
        }
    }
}
