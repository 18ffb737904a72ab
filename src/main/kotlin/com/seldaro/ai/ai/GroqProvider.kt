/*
 * Implements AIProvider against Groq's OpenAI-compatible REST API, reading the bearer key from
 * CredentialStorage on every call. Key validation sends one GET to the models endpoint under a
 * timeout and maps the status to a ValidationResult. Chat builds one JSON request from the
 * translated messages and tools plus an output-token budget taken from the context-window lookup.
 * It posts that request with streaming on and parses the server-sent event lines into ChatChunk
 * values, which a cold Flow emits. Tool-call fragments are gathered per index in
 * AccumulatedToolCall and emitted only after the stream ends. Failures that happen before any
 * output are retried, up to three attempts in total.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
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
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Groq AI provider using Groq's OpenAI-compatible API.
 *
 * The API key is read from [CredentialStorage] at runtime. If no key is
 * stored, chat throws [ProviderError.MissingApiKey].
 */
class GroqProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient
) : AIProvider {

    override val name: String = "Groq"

    /**
     * Provider id stamped on each AIModel and prefixed to auth and rate-limit error messages.
     */
    override val identifier: String = "groq"

    /**
     * Root for both endpoints used here: /models for validation and /chat/completions for chat.
     */
    private val baseUrl = "https://api.groq.com/openai/v1"

    /** Lenient JSON parser for streaming SSE data. */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    // ── AIProvider implementation ──────────────────────────────────────────

    override suspend fun isAvailable(): Boolean {
        // A null or empty stored key means unavailable; a key made only of spaces still counts as
        // available, since only emptiness is checked.
        return !getApiKey().isNullOrEmpty()
    }

    /**
     * Checks the key by listing models with it; a blank key fails as non-transient without any
     * network call. Mapping: 200 succeeds, 401/403 mean a bad key, 429 and any 5xx are transient,
     * and every other status is a permanent failure carrying the code.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // Hard cap so slow/unreachable endpoints produce a retryable
            // "Timed out" instead of spinning.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models") {
                    bearerAuth(apiKey)
                }
                when (val status = response.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429, in 500..599 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException subclass, so this catch must
            // stay before the general cancellation catch below, or timeouts would be rethrown
            // instead of reported.
            Logger.w("GroqProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
            ValidationResult.Failure("Timed out", isTransient = true)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A genuine cancellation (scope torn down) — never swallow it.
            throw e
        } catch (e: Exception) {
            // Any other error, such as a connection failure, is reported as transient with its
            // message, or with 'Network error' when the exception has none.
            Logger.w("GroqProvider", "validateApiKey failed: ${e.message}", e)
            // Surface the concrete cause instead of a generic label.
            val message = e.message ?: "Network error"
            ValidationResult.Failure(message, isTransient = true)
        }
    }

    /**
     * Returns a hard-coded catalogue; nothing is fetched. Only some entries pass explicit
     * ModelCapabilities, and the rest rely on AIModel's default for that parameter.
     */
    override suspend fun listModels(): List<AIModel> {
        // Fixed list of Groq models; the output-token budget is derived
        // from the model's context window.
        return listOf(
            AIModel("llama-3.3-70b-versatile", "Llama 3.3 70B Versatile", identifier, contextWindow = 128000),
            AIModel("llama-3.1-8b-instant", "Llama 3.1 8B Instant", identifier, contextWindow = 128000),
            AIModel("llama3-groq-70b-8192-tool-use-preview", "Llama 3 Groq 70B Tool Use", identifier, contextWindow = 8192),
            AIModel("mixtral-8x7b-32768", "Mixtral 8x7B", identifier, contextWindow = 32768),
            AIModel(
                "gemma2-9b-it", "Gemma 2 9B", identifier, contextWindow = 8192,
                capabilities = ModelCapabilities(
                    8192, false,
                    supportsVision = true,
                    supportsStreaming = true
                )
            ),
            AIModel("deepseek-r1-distill-llama-70b", "DeepSeek R1 Distill Llama 70B", identifier, contextWindow = 128000),
            AIModel("llama-3.3-70b-specdec", "Llama 3.3 70B SpecDec", identifier, contextWindow = 8192,
                capabilities = ModelCapabilities(
                    8192, true, supportsVision = true,
                    supportsStreaming = true)),
            AIModel("llama-3.1-70b-versatile", "Llama 3.1 70B Versatile", identifier, contextWindow = 128000,
                capabilities = ModelCapabilities(
                    128000, true, supportsVision = true,
                    supportsStreaming = true)),
            AIModel("qwen-qwq-32b", "Qwen QwQ 32B", identifier, contextWindow = 128000,
                capabilities = ModelCapabilities(
                    128000, true, supportsVision = true,
                    supportsStreaming = true)),
        )
    }

    /**
     * Cold flow: the key lookup, request building and HTTP call all run again on each collection.
     * A missing key throws ProviderError.MissingApiKey as soon as collection starts, before any
     * request is made.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> = flow {
        val key = getApiKey()
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        val groqMessages = translateMessages(messages)
        val groqTools = translateTools(tools)
        val maxOutputTokens = computeMaxTokens(model)

        // Serialized once to a string, so every retry attempt posts the identical body. The tools
        // key is left out entirely when no tools are given.
        val requestBody = buildJsonObject {
            put("model", model)
            put("messages", groqMessages)
            put("stream", true)
            put("max_tokens", maxOutputTokens)
            if (groqTools.isNotEmpty()) {
                put("tools", JsonArray(groqTools))
            }
        }.toString()

        // ── RETRY LOGIC: 3 attempts with backoff ─────────────────────────
        // Retryable HTTP statuses and transport errors that happen before any
        // content was emitted are retried. ProviderError is never retried.
        val maxAttempts = 3
        // Other 5xx codes are not retried here. They go straight to BadResponse.
        val retryableHttpStatuses = setOf(429, 500, 503)
        // Indexed by attempt number: the first retry waits 1 s and the second 2 s, unless
        // Retry-After overrides the wait.
        val backoffDelaysMs = longArrayOf(1_000, 2_000, 4_000)
        var attempt = 0
        // Set once any text or tool call has reached the collector, and never reset. From then on,
        // transport errors are rethrown instead of retried, so the collector does not receive the
        // same output twice.
        var emittedContent = false

        while (true) {
            var shouldRetry = false
            // Recomputed on each pass from the current attempt; coerceAtMost keeps the index
            // inside the array.
            var delayMs = backoffDelaysMs[attempt.coerceAtMost(backoffDelaysMs.size - 1)]

            try {
                httpClient.preparePost("$baseUrl/chat/completions") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(key)
                    setBody(requestBody)
                }.execute { response ->

                    if (response.status.value !in 200..299) {
                        // Reads at most 1000 characters of the error body; a failed read yields an
                        // empty string so error handling still proceeds.
                        val rawBody = try { response.bodyAsText().take(1000) } catch (e: Exception) { "" }
                        val code = response.status.value
                        val serverMessage = parseGroqErrorMessage(rawBody)
                        // Prefers the parsed server message, then the first 300 raw characters,
                        // then null, which becomes an empty detail in BadResponse.
                        val detail = serverMessage ?: rawBody.take(300).ifBlank { null }
                        Logger.w("GroqProvider", "Groq HTTP $code body=${rawBody.take(300)}")

                        // Retries 429, 500 and 503 only while attempts remain. On the third
                        // attempt these fall through to the throws below, so a persistent 429 ends
                        // as RateLimitError and a persistent 500 or 503 as BadResponse.
                        if (code in retryableHttpStatuses && attempt < maxAttempts - 1) {
                            // Honour a server-provided Retry-After (seconds) when present.
                            response.headers["Retry-After"]?.toLongOrNull()?.let { delayMs = it * 1000 }
                            // The Retry-After header read just above replaces the backoff when it
                            // is a whole number of seconds, for example 5 becomes 5000 ms; a date
                            // or other text leaves the backoff in place.
                            shouldRetry = true
                            // Leaves only the execute block; the retry decision is acted on after
                            // the try, at the bottom of the loop.
                            return@execute
                        }

                        when (code) {
                            // These ProviderError throws pass through the outer catch unchanged,
                            // so auth and other HTTP errors are never retried.
                            401, 403 -> throw ProviderError.AuthError("$identifier: HTTP $code")
                            429 -> throw ProviderError.RateLimitError("$identifier: HTTP $code")
                            in 500..599 -> throw ProviderError.BadResponse(code, detail.orEmpty())
                            else -> throw ProviderError.BadResponse(code, detail.orEmpty())
                        }
                    }

                    // ── SSE Streaming loop ────────────────────────────────
                    val channel: ByteReadChannel = response.bodyAsChannel()
                    // Keyed by the tool_calls index from each delta, so fragments of parallel
                    // calls stay separate.
                    val activeToolCalls = mutableMapOf<Int, AccumulatedToolCall>()
                    // readUTF8Line drops the line terminator, so one is appended back and the
                    // inner loop splits the buffer on it; a trailing carriage return is trimmed
                    // from each line.
                    val lineBuffer = StringBuilder()
                    var streamedTokens = 0

                    readLoop@ while (!channel.isClosedForRead) {
                        // A null result means the body has ended, which stops reading even without
                        // a [DONE] marker.
                        val chunk = channel.readUTF8Line(8 * 1024) ?: break
                        lineBuffer.append(chunk).append('\n')

                        var newlineIdx: Int
                        while (lineBuffer.indexOf('\n').also { newlineIdx = it } >= 0) {
                            val line = lineBuffer.substring(0, newlineIdx).trimEnd('\r')
                            lineBuffer.delete(0, newlineIdx + 1)

                            // Lines without the 'data: ' prefix, such as blank separators or event
                            // and comment lines, are ignored.
                            if (line.startsWith("data: ")) {
                                val jsonData = line.removePrefix("data: ").trim()
                                // The [DONE] sentinel exits both loops through the label, moving
                                // straight on to emitting tool calls.
                                if (jsonData == "[DONE]") break@readLoop
                                if (jsonData.isBlank()) continue

                                try {
                                    val root = json.parseToJsonElement(jsonData).jsonObject

                                    // ── Extract content delta ─────────────
                                    val choices = root["choices"]?.jsonArray
                                    // Only the first choice is read; any other choices in the same
                                    // event are ignored.
                                    if (choices != null && choices.isNotEmpty()) {
                                        val firstChoice = choices[0].jsonObject
                                        val delta = firstChoice["delta"]?.jsonObject
                                        val contentDelta = delta?.get("content")?.jsonPrimitive?.contentOrNull
                                        if (contentDelta != null) {
                                            emit(ChatChunk(text = contentDelta))
                                            emittedContent = true
                                            // Rough token estimate of one token per four
                                            // characters, rounded up: a 10-character delta adds
                                            // (10+3)/4 = 3.
                                            streamedTokens += (contentDelta.length + 3) / 4
                                            // Sends an extra empty chunk whenever the running
                                            // estimate mod 30 is 0, 1 or 2. For example, a total
                                            // of 28 followed by a 3-token delta gives 31, and 31 %
                                            // 30 = 1 triggers it.
                                            if (streamedTokens % 30 < 3) {
                                                emit(ChatChunk())
                                            }
                                        }

                                        // ── Accumulate tool-call deltas ───
                                        delta?.get("tool_calls")?.jsonArray?.forEach { tcEl ->
                                            val tc = tcEl.jsonObject
                                            // A delta without an index is treated as index 0. The
                                            // id, type and name keep the latest non-null value
                                            // seen, while argument strings are concatenated in
                                            // arrival order, so {"q": followed by "x"} builds
                                            // {"q":"x"}.
                                            val idx = tc["index"]?.jsonPrimitive?.intOrNull ?: 0
                                            val acc = activeToolCalls.getOrPut(idx) { AccumulatedToolCall() }
                                            tc["id"]?.jsonPrimitive?.contentOrNull?.let { acc.id = it }
                                            tc["type"]?.jsonPrimitive?.contentOrNull?.let { acc.type = it }
                                            val fn = tc["function"]?.jsonObject
                                            fn?.get("name")?.jsonPrimitive?.contentOrNull?.let { acc.functionName = it }
                                            fn?.get("arguments")?.jsonPrimitive?.contentOrNull
                                                ?.let { acc.argumentsBuffer.append(it) }
                                        }
                                    }

                                    // ── Usage ─────────────────────────────
                                    val usage = root["usage"]?.jsonObject
                                    if (usage != null) {
                                        // Missing or non-numeric counts become 0; each usage
                                        // object that appears is emitted as its own chunk.
                                        val prompt = usage["prompt_tokens"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0
                                        val completion = usage["completion_tokens"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0
                                        emit(
                                            ChatChunk(
                                                usage = TokenUsage(inputTokens = prompt, outputTokens = completion)
                                            )
                                        )
                                    }
                                } catch (e: kotlinx.coroutines.CancellationException) {
                                    // Cancellation is rethrown here because the broad catch below
                                    // would otherwise swallow it along with parse failures.
                                    throw e
                                } catch (e: Exception) {
                                    // Skip malformed JSON lines
                                }
                            }
                        }
                    }

                    // ── Emit completed tool calls ─────────────────────────
                    if (activeToolCalls.isNotEmpty()) {
                        // Tool calls are emitted only after the stream ends, ordered by index
                        // rather than by first appearance.
                        activeToolCalls.entries.sortedBy { it.key }.forEach { (_, acc) ->
                            emit(ChatChunk(toolCall = acc.toToolCallData(json)))
                            emittedContent = true
                        }
                    }
                }
            } catch (e: ProviderError) {
                // Caught first so the broad Exception handler below cannot retry provider errors,
                // including those thrown inside execute.
                throw e
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // After any output, a failure is rethrown even if attempts remain. Before any
                // output, a transport error is retried until the third attempt, whose error
                // propagates.
                if (emittedContent) throw e
                if (attempt < maxAttempts - 1) {
                    shouldRetry = true
                } else {
                    throw e
                }
            }

            // Each retry emits a visible '[Retrying...]' text chunk before waiting. That chunk
            // does not set emittedContent, so later attempts may still be retried.
            if (shouldRetry && attempt < maxAttempts - 1) {
                attempt++
                emit(ChatChunk(text = "[Retrying...]"))
                delay(delayMs)
            } else {
                // Reached after a complete stream, which ends the flow.
                return@flow
            }
        }
    }

    /**
     * Output-token budget: three quarters of the model's context window,
     * clamped to [MIN_OUTPUT_TOKENS]..[DEFAULT_MAX_OUTPUT_TOKENS]. The context
     * window comes from [ModelRegistry], then [GROQ_CONTEXT_WINDOWS], then
     * [GROQ_FALLBACK_CONTEXT].
     */
    private fun computeMaxTokens(model: String): Int {
        // Example: a 128000-token window gives 96000, clamped to 32768; an 8192 window gives 6144;
        // an unknown model falls back to 8192 and also gets 6144.
        val contextWindow = contextWindowFor(model)
        val safeMax = (contextWindow * 3 / 4).coerceIn(MIN_OUTPUT_TOKENS, DEFAULT_MAX_OUTPUT_TOKENS)
        return safeMax
    }

    private fun contextWindowFor(model: String): Int {
        // A ModelRegistry entry overrides the local table. Models such as gemma2-9b-it and
        // llama-3.3-70b-specdec are absent from the table, so without a registry entry they use
        // the fallback.
        return ModelRegistry.get(model)?.contextWindowTokens
            ?: GROQ_CONTEXT_WINDOWS[model]
            ?: GROQ_FALLBACK_CONTEXT
    }

    // ── Message translation ────────────────────────────────────────────────

    private fun translateMessages(messages: List<ChatMessage>): JsonArray {
        // Maps each message, in input order, to one role-based JSON object in the OpenAI chat
        // format.
        return buildJsonArray {
            messages.forEach { msg ->
                when (msg) {
                    is ChatMessage.System -> {
                        add(buildJsonObject {
                            put("role", "system")
                            put("content", msg.content)
                        })
                    }

                    is ChatMessage.User -> {
                        add(
                            buildJsonObject {
                                put("role", "user")
                                put("content", msg.content)
                            }
                        )
                    }

                    is ChatMessage.Assistant -> {
                        add(buildJsonObject {
                            put("role", "assistant")
                            // Empty assistant text is left out rather than sent as an empty
                            // string, so a turn carrying only tool calls has no content key.
                            if (msg.content.isNotEmpty()) {
                                put("content", msg.content)
                            }
                            if (msg.toolCalls != null) {
                                put("tool_calls", buildJsonArray {
                                    msg.toolCalls.forEach { tc ->
                                        add(buildJsonObject {
                                            // A null id is omitted, and every call is labelled
                                            // with type function.
                                            if (tc.id != null) put("id", tc.id)
                                            put("type", "function")
                                            put("function", buildJsonObject {
                                                put("name", tc.function.name)
                                                // The API expects arguments as a JSON-encoded
                                                // string, so the argument value is serialized with
                                                // toString rather than nested as an object.
                                                put("arguments", tc.function.arguments.toString())
                                            })
                                        })
                                    }
                                })
                            }
                        })
                    }

                    is ChatMessage.Tool -> {
                        add(
                            buildJsonObject {
                                put("role", "tool")
                                put("content", msg.content)
                                // tool_call_id links the result to the assistant's tool call; it
                                // is omitted when null.
                                if (msg.toolCallId != null) put("tool_call_id", msg.toolCallId)
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Wraps each tool in the function-tool envelope, passing inputSchema through unchanged as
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
     * Extracts the human-readable error message from an OpenAI-compatible
     * error envelope: `{"error": {"message": "...", "type": "...", "code": "..."}}`.
     */
    private fun parseGroqErrorMessage(body: String): String? {
        // Example: {"error":{"message":"Bad model","type":"invalid_request_error"}} yields 'Bad
        // model [type=invalid_request_error]'. Non-JSON input, a missing error object, or an
        // envelope with no usable fields returns null.
        return try {
            val root = json.parseToJsonElement(body).jsonObject
            val err = root["error"]?.jsonObject ?: return null
            val message = err["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val type = err["type"]?.jsonPrimitive?.content
            val code = err["code"]?.jsonPrimitive?.content
            buildString {
                if (message != null) append(message)
                if (type != null) append(" [type=$type]")
                if (code != null) append(" [code=$code]")
            }.trim().takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Read fresh on every call, so a key saved after construction takes effect on the next
     * request.
     */
    private fun getApiKey(): String? = credentialStorage.get("groq_api_key")

    // ── Internal state ─────────────────────────────────────────────────────

    /**
     * Helper type that accumulates the fragmented pieces of a single tool-call
     * across multiple SSE deltas before the complete arguments JSON is available.
     */
    private class AccumulatedToolCall {
        // Each field holds the last non-null value from the deltas, and stays null if no delta
        // ever supplies one.
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        val argumentsBuffer = StringBuilder()

        /**
         * Converts the accumulated pieces into a [ToolCallData] with a parsed
         * [JsonObject] for arguments. A malformed buffer yields a call marked
         * invalid whose arguments carry the raw text.
         */
        fun toToolCallData(json: Json): ToolCallData {
            val rawArgs = argumentsBuffer.toString()

            // A blank buffer means "no arguments".
            val parsedArgs: JsonObject? = if (rawArgs.isBlank()) {
                JsonObject(emptyMap())
            } else try {
                // A valid JSON value that is not an object, such as an array, also fails
                // jsonObject and is treated as malformed.
                json.parseToJsonElement(rawArgs).jsonObject
            } catch (parseError: Exception) {
                null
            }

            if (parsedArgs == null) {
                // Package the raw buffer as `{_raw, _error}` so callers can
                // see what broke.
                val malformedArgs = buildJsonObject {
                    // The raw text is capped at 2000 characters.
                    put("_raw", rawArgs.take(2000))
                    put("_error", "arguments JSON was malformed")
                }
                // A missing function name becomes an empty string in both return paths.
                return ToolCallData(
                    id = id,
                    function = FunctionCallData(
                        name = functionName ?: "",
                        arguments = malformedArgs
                    ),
                    malformed = true
                )
            }

            return ToolCallData(
                id = id,
                function = FunctionCallData(
                    name = functionName ?: "",
                    arguments = parsedArgs
                )
            )
        }
    }

    /**
     * Holds the constants and the context-window table used by validation and by the token-budget
     * calculation.
     */
    private companion object {
        /** Hard cap on validation so an unreachable endpoint never spins forever. */
        private const val VALIDATION_TIMEOUT_MS = 10_000L

        /** Upper bound on requested output tokens. */
        private const val DEFAULT_MAX_OUTPUT_TOKENS = 32_768

        /** Minimum output-token floor. */
        private const val MIN_OUTPUT_TOKENS = 512

        /** Fallback context window for models not in [GROQ_CONTEXT_WINDOWS]. */
        private const val GROQ_FALLBACK_CONTEXT = 8_192

        /**
         * Known Groq model context windows, used when a model is not in
         * [ModelRegistry].
         */
        private val GROQ_CONTEXT_WINDOWS = mapOf(
            "llama-3.3-70b-versatile" to 128_000,
            "llama-3.1-8b-instant" to 128_000,
            "llama-3.1-70b-versatile" to 128_000,
            "llama3-groq-70b-8192-tool-use-preview" to 8_192,
            "mixtral-8x7b-32768" to 32_768,
            "deepseek-r1-distill-llama-70b" to 128_000,
            "qwen-qwq-32b" to 128_000
        )
    }
}
