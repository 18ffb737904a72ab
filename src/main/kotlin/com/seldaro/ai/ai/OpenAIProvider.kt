package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * OpenAI implementation of [AIProvider], backed by Ktor [HttpClient].
 *
 * Streams chat completions via the Chat Completions API (/chat/completions)
 * with SSE parsing. Supports text, vision (images), tool calls, structured
 * output, and image generation.
 */
class OpenAIProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : AIProvider, ImageGenerator {
    override val name: String = "OpenAI"
    override val identifier: String = "openai"
    /** Read on every access, so a changed stored URL applies to the next call. */
    private val baseUrl: String
        get() = credentialStorage.get("openai_base_url") ?: "https://api.openai.com/v1"
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * OpenAI chat model IDs that accept audio, in addition to the models
     * [ModelRegistry] reports as audio-capable.
     */
    private val audioCapableModels: Set<String> = setOf(
        "gpt-4o-audio-preview",
        "gpt-4o-mini-audio-preview",
    )

    // MARK: - Availability

    override suspend fun isAvailable(): Boolean {
        val key = credentialStorage.get("openai_api_key")
        // An empty stored key counts as absent, matching the checks in chat and generateImage.
        return key != null && key.isNotEmpty()
    }

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key is rejected before any network call and marked non-transient, so retrying is
        // pointless.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // Hard 10s budget for the whole check.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models") {
                    bearerAuth(apiKey)
                }
                when (val status = response.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    // Rate limits and server errors are transient. Every other unexpected status
                    // is treated as permanent.
                    429, in 500..599 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (ce: CancellationException) {
            // A timeout is reported as a transient failure; other cancellations propagate.
            if (ce is TimeoutCancellationException) {
                Logger.w("OpenAIProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
                ValidationResult.Failure("Timed out", isTransient = true)
            } else {
                // Cancellation that is not a timeout is rethrown, so cancelling the caller's scope
                // still stops the check.
                throw ce
            }
        } catch (e: Exception) {
            // Ktor connection errors, DNS failure, etc.
            Logger.w("OpenAIProvider", "validateApiKey failed: ${e.message}", e)
            // Any other exception, such as a connection or DNS failure, is reported as transient.
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    private companion object {
        /** Hard cap on a `validateApiKey` round-trip. */
        const val VALIDATION_TIMEOUT_MS: Long = 10_000
    }

    // MARK: - Models

    override suspend fun listModels(): List<AIModel> = listOf(
        openAiModel("gpt-4o", "GPT-4o", 128_000),
        openAiModel("gpt-4o-mini", "GPT-4o Mini", 128_000),
        openAiModel("gpt-4.1-nano", "GPT-4.1 Nano", 1_047_576),
        // Audio-capable variant, listed with explicit capabilities.
        AIModel(
            id = "gpt-4o-audio-preview",
            displayName = "GPT-4o Audio Preview",
            provider = identifier,
            contextWindow = 128_000,
            supportsTools = true,
            capabilities = ModelCapabilities(128_000, true, false, false, false, true),
        ),
        openAiModel("o1", "o1", 200_000),
        openAiModel("o3-mini", "o3 Mini", 200_000),
        openAiModel("o3", "o3", 200_000),
    )

    private fun openAiModel(id: String, displayName: String, contextWindow: Int): AIModel {
        // Unknown models default to supporting tools. Capabilities fall back to the context window
        // plus default flags.
        val registry = ModelRegistry.get(id)
        return AIModel(
            id = id,
            displayName = displayName,
            provider = identifier,
            contextWindow = contextWindow,
            supportsTools = registry?.supportsTools ?: true,
            // Attach full capabilities when the registry knows the model.
            capabilities = ModelRegistry.capabilitiesFor(id) ?: ModelCapabilities(contextWindow, true, false),
        )
    }

    /**
     * Returns true if the given model supports vision (image input).
     * Delegates to [ModelRegistry].
     */
    private fun modelSupportsVision(model: String): Boolean =
        ModelRegistry.get(model)?.supportsVision ?: false

    /**
     * Returns true if the given model accepts audio input.
     * Sources, in order:
     *   1. [ModelRegistry]'s `supportsAudio` flag.
     *   2. [audioCapableModels] — chat models listed explicitly here.
     */
    private fun modelSupportsAudio(model: String): Boolean =
        ModelRegistry.get(model)?.supportsAudio == true
            || model in audioCapableModels

    /**
     * Normalize an audio media-type (e.g. `audio/wav`, `audio/mpeg`, `audio/mp3`)
     * to the OpenAI format token. Anything else is passed through as the
     * part after the `/`.
     */
    private fun openAiAudioFormat(mediaType: String): String = when (mediaType.lowercase()) {
        "audio/wav", "audio/wave", "audio/x-wav" -> "wav"
        "audio/mpeg", "audio/mp3" -> "mp3"
        else -> mediaType.substringAfter('/', mediaType)
    }

    /**
     * Estimate token count for the given messages.
     */
    fun estimateTokens(messages: List<ChatMessage>): Int {
        // The sum is divided once, with integer division. For example, 10 + 7 characters gives 17
        // / 4 = 4. An empty list gives 0. Images and attachments add nothing.
        return messages.sumOf { message ->
            when (message) {
                is ChatMessage.System -> message.content.length
                is ChatMessage.User -> message.content.length
                is ChatMessage.Assistant -> {
                    var len = message.content.length
                    message.toolCalls?.forEach { tc ->
                        len += tc.function.name.length + tc.function.arguments.toString().length
                    }
                    len
                }
                is ChatMessage.Tool -> message.content.length + (message.toolName?.length ?: 0)
            }
        } / 4 // rough estimate: ~4 chars per token
    }

    // MARK: - Chat

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> {
        // Image-generation models are served by the /images/generations
        // endpoint; the result is emitted as a ChatChunk.
        val registry = ModelRegistry.get(model)
        // Image models bypass tools and structured output entirely. Only the last user message is
        // used as the prompt.
        if (registry?.supportsImageGeneration == true) {
            return imageGenerationFlow(model, messages)
        }

        var effectiveTools = tools
        // Drop tools for models the ModelRegistry flags as not tool-capable.
        val toolsUnsupported = tools.isNotEmpty() && registry != null && !registry.supportsTools
        if (toolsUnsupported) {
            effectiveTools = emptyList()
            Logger.w(
                "OpenAIProvider",
                "Model '$model' does not support tools (per ModelRegistry); dropping ${tools.size} tool definition(s) for this request."
            )
        }
        // The downstream flow is cold, so no request starts until the returned flow is collected.
        val downstream = chat(model, messages, effectiveTools, responseFormat = null)
        if (!toolsUnsupported) {
            return downstream
        }
        // Tell the consumer that the tools were not sent, then pass the stream through.
        return flow {
            // The notice is emitted as ordinary text before any model output, so it appears in the
            // assistant's reply.
            emit(ChatChunk(text = "[Model '$model' does not support tools; ${tools.size} tool definition(s) were not sent.]\n\n"))
            emitAll(downstream)
        }
    }

    /**
     * Sends a chat completion request with optional JSON-Schema-constrained output.
     *
     * @param responseFormat optional JSON Schema string. When non-null and it parses
     *   as a JSON object, the request body adds
     *   `"response_format": {"type": "json_schema", "json_schema": {"name": "response", "schema": ...}}`;
     *   otherwise it adds `"response_format": {"type": "json_object"}`.
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        responseFormat: String?,
    ): Flow<ChatChunk> = flow {
        val key = credentialStorage.get("openai_api_key")
        // Checked when the flow is collected, not when chat is called, so a missing key surfaces
        // as an exception from collect.
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        val openAiMessages = translateMessages(
            messages,
            visionEnabled = modelSupportsVision(model),
            audioEnabled = modelSupportsAudio(model),
        )
        val openAiTools = translateTools(tools)

        val requestBody = buildJsonObject {
            put("model", model)
            put("messages", openAiMessages)
            put("stream", true)
            if (openAiTools.isNotEmpty()) {
                put("tools", JsonArray(openAiTools))
            }
            if (responseFormat != null) {
                // The schema must parse to a JSON object. Invalid text, arrays and primitives all
                // fall back to plain json_object mode.
                val schemaObj = runCatching { json.parseToJsonElement(responseFormat).jsonObject }.getOrNull()
                if (schemaObj != null) {
                    put("response_format", buildJsonObject {
                        put("type", "json_schema")
                        put("json_schema", buildJsonObject {
                            put("name", "response")
                            put("schema", schemaObj)
                        })
                    })
                } else {
                    // Invalid schema string — fall back to plain JSON mode.
                    put("response_format", buildJsonObject {
                        put("type", "json_object")
                    })
                }
            }
        }.toString()

        // Retry logic for rate limits (429) and transient server errors
        val maxAttempts = 3
        // Only 429, 500 and 503 are retried. Other 5xx codes fail on the first attempt.
        val retryableStatuses = setOf(429, 500, 503)
        val backoffDelays = longArrayOf(1000, 2000, 4000)
        var attempt = 0
        // Kept across attempts. Once any chunk has reached the collector, a retry would repeat
        // output, so every later failure is thrown instead of retried.
        var emittedContent = false

        while (true) {
            var shouldRetry = false
            // Picks the backoff for the current attempt: attempt 0 waits 1000 ms and attempt 1
            // waits 2000 ms. A 429 replaces this with 30 s below. Attempt 2 never retries, so its
            // delay is never used.
            var retryDelayMs = backoffDelays[minOf(attempt, backoffDelays.size - 1)]

            try {
                httpClient.preparePost("$baseUrl/chat/completions") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(key)
                    setBody(requestBody)
                    // Bounds the gap between reads, not the whole response. A long stream can run
                    // past 120 s as long as data keeps arriving.
                    timeout { socketTimeoutMillis = 120_000 }
                }.execute { response ->
                    val statusCode = response.status.value
                    if (statusCode != 200) {
                        val errorBody = response.bodyAsText()
                        // Retries only a listed status, only while attempts remain (0 and 1 of 3),
                        // and only if nothing has been emitted. Every other non-200 becomes a
                        // BadResponse carrying the parsed error text or the raw body.
                        if (statusCode in retryableStatuses && attempt < maxAttempts - 1 && !emittedContent) {
                            shouldRetry = true
                            if (statusCode == 429) retryDelayMs = 30_000L
                        } else {
                            val message = parseOpenAiErrorMessage(errorBody) ?: errorBody
                            throw ProviderError.BadResponse(statusCode, message)
                        }
                    } else {
                        // Parse SSE stream
                        val channel = response.bodyAsChannel()
                        // Created inside each 200 response, so fragments never carry over from an
                        // earlier failed attempt.
                        val accumulatedToolCalls = mutableMapOf<String, AccumulatedToolCall>()
                        var usage: TokenUsage? = null

                        val reader = channel.toInputStream().bufferedReader()
                        reader.useLines { lines ->
                            for (line in lines) {
                                // Only lines starting with "data: " are read. Blank separators,
                                // comment lines and other SSE fields are skipped.
                                if (!line.startsWith("data: ")) continue
                                val payload = line.removePrefix("data: ").trim()
                                // The [DONE] sentinel ends reading even if more lines follow.
                                if (payload == "[DONE]") break

                                // An event that is not a JSON object is skipped without failing
                                // the stream.
                                val event = runCatching {
                                    json.parseToJsonElement(payload).jsonObject
                                }.getOrNull() ?: continue

                                // Usage may arrive on the final content chunk or in a separate event.
                                (event["usage"] as? JsonObject)?.let { usageObj ->
                                    val input = (usageObj["prompt_tokens"] as? JsonPrimitive)?.intOrNull
                                        ?: (usageObj["input_tokens"] as? JsonPrimitive)?.intOrNull
                                        ?: 0
                                    val output = (usageObj["completion_tokens"] as? JsonPrimitive)?.intOrNull
                                        ?: (usageObj["output_tokens"] as? JsonPrimitive)?.intOrNull
                                        ?: 0
                                    // Each event that carries usage overwrites the previous value.
                                    // A missing count becomes 0.
                                    usage = TokenUsage(inputTokens = input, outputTokens = output)
                                }

                                val choices = event["choices"] as? JsonArray
                                val choice = choices?.firstOrNull() as? JsonObject
                                if (choice != null) {
                                    // Falls back to a full "message" object when an event has no
                                    // "delta".
                                    val delta = choice["delta"] as? JsonObject
                                        ?: choice["message"] as? JsonObject

                                    // Text content
                                    val contentPiece = (delta?.get("content") as? JsonPrimitive)?.contentOrNull
                                    if (contentPiece != null) {
                                        emittedContent = true
                                        // Carries the usage seen so far. This is usually null
                                        // until the event that reports usage.
                                        emit(ChatChunk(text = contentPiece, usage = usage))
                                    }

                                    // Tool calls (streaming)
                                    val toolCallDeltas = delta?.get("tool_calls") as? JsonArray
                                    if (toolCallDeltas != null) {
                                        for (tcElement in toolCallDeltas) {
                                            val dt = tcElement.jsonObject
                                            val index = (
                                                (dt["index"] as? JsonPrimitive)
                                                    ?.content
                                                    ?.toIntOrNull()
                                                    ?: 0
                                                )
                                            // Fragments are grouped by the stream's index, not by
                                            // id. In shown code, later fragments with no id keep
                                            // the id already stored. A missing or non-numeric
                                            // index falls back to 0, which merges those fragments
                                            // into the call at index 0.
                                            val indexKey = "idx_$index"
                                            val existing = accumulatedToolCalls[indexKey] ?: AccumulatedToolCall(responseIndex = index)
                                            accumulatedToolCalls[indexKey] = existing
                                            existing.apply {
                                                id = (dt["id"] as? JsonPrimitive)?.contentOrNull ?: id
                                                val typePart = (dt["type"] as? JsonPrimitive)?.contentOrNull
                                                if (typePart != null) this.type = typePart

                                                val func = dt["function"] as? JsonObject
                                                val name = (func?.get("name") as? JsonPrimitive)?.contentOrNull
                                                if (name != null) functionName = name

                                                val args = (func?.get("arguments") as? JsonPrimitive)?.contentOrNull
                                                // Argument text arrives in pieces and is only
                                                // appended here. It is parsed once, after the stream
                                                // ends, because partial pieces are not valid JSON.
                                                if (args != null) argumentsBuffer.append(args)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Emit accumulated tool calls at the end
                        val toolCallsData = accumulatedToolCalls.values
                            .sortedBy { it.responseIndex }
                            .map { acc -> acc.toToolCallData(json) }

                        // When text was streamed and there are no tool calls, no final chunk is
                        // emitted. Usage then reaches the collector only if it arrived on or
                        // before a content chunk.
                        if (toolCallsData.isNotEmpty()) {
                            emittedContent = true
                            // Usage is attached only to the first tool-call chunk, so a collector
                            // that sums usage per chunk counts it once.
                            emit(ChatChunk(text = "", toolCall = toolCallsData.first(), usage = usage))
                            for (i in 1 until toolCallsData.size) {
                                emit(ChatChunk(text = "", toolCall = toolCallsData[i], usage = null))
                            }
                        } else if (!emittedContent) {
                            // Emit an empty chunk with usage so the consumer sees it
                            emittedContent = true
                            emit(ChatChunk(text = "", usage = usage))
                        }
                    }
                }
            } catch (e: ProviderError) {
                // Caught before the generic handler so that a BadResponse thrown inside execute is
                // not caught again and retried.
                throw e
            } catch (e: Exception) {
                // A failure after text was emitted is rethrown as is. Retrying would send
                // duplicate content downstream.
                if (emittedContent) throw e
                if (attempt < maxAttempts - 1) {
                    shouldRetry = true
                } else {
                    throw e
                }
            }

            // The retry marker is emitted as a text chunk, so collectors see it inline. It does
            // not set emittedContent, so it never blocks a later retry.
            if (shouldRetry && attempt < maxAttempts - 1) {
                attempt++
                emit(ChatChunk(text = "[Retrying...]"))
                delay(retryDelayMs)
            } else {
                break
            }
        }
    }

    // MARK: - Private Helpers

    /**
     * Internal accumulator for streaming tool-call argument fragments. The
     * call is finalized when the stream closes; until then it collects the
     * pieces as they arrive.
     */
    private class AccumulatedToolCall(val responseIndex: Int = 0) {
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        val argumentsBuffer = StringBuilder()

        /**
         * Parse the complete arguments JSON.
         *
         * Blank arguments become an empty object. On parse success: returns a
         * ToolCallData that is not marked malformed. On parse failure: returns a
         * ToolCallData whose arguments hold `_raw` (the first 2000 characters of
         * the received text) and `_error`, with `malformed = true`.
         */
        fun toToolCallData(json: Json): ToolCallData {
            val argsStr = argumentsBuffer.toString()
            // Blank arguments become {}, so a call with no parameters is not treated as malformed.
            val parsedArgs: JsonObject? = if (argsStr.isNotBlank()) {
                try {
                    json.parseToJsonElement(argsStr).jsonObject
                } catch (e: Exception) {
                    // Also reached when the text is valid JSON but not an object, because
                    // jsonObject throws for arrays and primitives.
                    null
                }
            } else {
                JsonObject(emptyMap())
            }
            return if (parsedArgs != null) {
                ToolCallData(
                    id = id,
                    function = FunctionCallData(
                        name = functionName ?: "",
                        arguments = parsedArgs,
                    ),
                )
            } else {
                // Malformed — keep the id so the follow-up Tool message can be
                // linked, and carry the raw text plus an error marker.
                ToolCallData(
                    id = id,
                    function = FunctionCallData(
                        name = functionName ?: "",
                        arguments = buildJsonObject {
                            // The raw text is capped at 2000 characters to bound the size of the
                            // stored arguments.
                            put("_raw", argsStr.take(2000))
                            put("_error", "arguments JSON was malformed")
                        },
                    ),
                    malformed = true,
                )
            }
        }
    }

    /**
     * Translate internal [ChatMessage] list to OpenAI API format.
     *
     * Multimodal user messages are serialized with the content array form:
     *
     * ```json
     * {
     *   "role": "user",
     *   "content": [
     *     {"type": "text", "text": "What's in the image?"},
     *     {"type": "image_url", "image_url": {"url": "data:image/jpeg;base64,..."}}
     *   ]
     * }
     * ```
     */
    private fun translateMessages(
        messages: List<ChatMessage>,
        visionEnabled: Boolean = true,
        audioEnabled: Boolean = false,
    ): JsonArray = buildJsonArray {
        for (message in messages) {
            when (message) {
                is ChatMessage.System -> {
                    add(buildJsonObject {
                        put("role", "system")
                        put("content", message.content)
                    })
                }
                is ChatMessage.User -> {
                    // Pull image inputs from the dedicated `images` slot AND
                    // any `attachments` entries with kind=IMAGE. If the
                    // chosen model doesn't support vision, image parts are
                    // dropped silently.
                    val imageParts = if (visionEnabled) {
                        // Images from the images slot come first, then image attachments.
                        // Attachments without base64 are dropped.
                        message.images + message.attachments
                            .filter { it.kind == MediaKind.IMAGE && it.base64 != null }
                            .map { ImageContent(mediaType = it.mediaType, base64 = it.base64!!) }
                    } else {
                        emptyList()
                    }
                    // Audio attachments are sent only when the model accepts
                    // audio and the attachment is base64-encoded.
                    val audioParts = if (audioEnabled) {
                        message.attachments.filter {
                            it.kind == MediaKind.AUDIO && it.base64 != null
                        }
                    } else {
                        emptyList()
                    }

                    add(buildJsonObject {
                        put("role", "user")
                        // Without media, content is a plain string. That includes the case where
                        // vision or audio is off and every media part was dropped.
                        if (imageParts.isEmpty() && audioParts.isEmpty()) {
                            // Plain string content when there are no media parts.
                            put("content", message.content)
                        } else {
                            // Vision / audio requires the content-parts array form.
                            put("content", buildJsonArray {
                                // Empty text adds no text part, so a media-only message holds just
                                // image or audio parts.
                                if (message.content.isNotEmpty()) {
                                    add(buildJsonObject {
                                        put("type", "text")
                                        put("text", message.content)
                                    })
                                }
                                for (image in imageParts) {
                                    add(buildJsonObject {
                                        put("type", "image_url")
                                        put("image_url", buildJsonObject {
                                            put(
                                                "url",
                                                "data:${image.mediaType};base64,${image.base64}",
                                            )
                                        })
                                    })
                                }
                                for (aud in audioParts) {
                                    add(buildJsonObject {
                                        put("type", "input_audio")
                                        put("input_audio", buildJsonObject {
                                            put("data", aud.base64!!)
                                            // For example, "audio/x-wav" becomes "wav",
                                            // "audio/ogg" becomes "ogg", and a value with no slash
                                            // is sent whole.
                                            put("format", openAiAudioFormat(aud.mediaType))
                                        })
                                    })
                                }
                            })
                        }
                    })
                }
                is ChatMessage.Assistant -> {
                    add(buildJsonObject {
                        put("role", "assistant")
                        // Content is omitted when empty, so a tool-call-only assistant turn
                        // carries only tool_calls.
                        if (message.content.isNotEmpty()) {
                            put("content", message.content)
                        }
                        val toolCalls = message.toolCalls
                        if (toolCalls != null) {
                            put("tool_calls", buildJsonArray {
                                for (tc in toolCalls) {
                                    add(buildJsonObject {
                                        val tcId = tc.id
                                        // Without an id, a later tool message cannot be matched to
                                        // this call.
                                        if (tcId != null) put("id", tcId)
                                        put("type", "function")
                                        put("function", buildJsonObject {
                                            put("name", tc.function.name)
                                            // Arguments are sent as a JSON-encoded string, not as
                                            // a nested object.
                                            put("arguments", tc.function.arguments.toString())
                                        })
                                    })
                                }
                            })
                        }
                    })
                }
                is ChatMessage.Tool -> {
                    add(buildJsonObject {
                        put("role", "tool")
                        put("content", message.content)
                        val tcId = message.toolCallId
                        // The id links this result to the assistant tool call with the same id.
                        if (tcId != null) put("tool_call_id", tcId)
                    })
                }
            }
        }
    }

    /**
     * Translate internal [ToolDefinition] list to OpenAI API format.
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

    // MARK: - Image Generation

    /**
     * Lightweight check: true whenever an OpenAI API key is present.
     * Useful when callers want to gate their UX without actually issuing
     * a request.
     */
    override suspend fun canGenerateImages(): Boolean {
        val apiKey = credentialStorage.get("openai_api_key")
        return !apiKey.isNullOrEmpty()
    }

    /**
     * Generate an image from [prompt] using the OpenAI `images.generations`
     * endpoint. The result carries the `b64_json` and/or `url` field of the
     * first returned item.
     */
    override suspend fun generateImage(prompt: String, model: String): GeneratedMedia {
        val apiKey = credentialStorage.get("openai_api_key")
        if (apiKey.isNullOrEmpty()) throw ProviderError.MissingApiKey

        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            // Only one image is requested, which matches reading only the first item.
            put("n", 1)
        }

        val response = httpClient.post("$baseUrl/images/generations") {
            contentType(ContentType.Application.Json)
            bearerAuth(apiKey)
            setBody(body.toString())
        }

        val status = response.status.value
        val responseText = response.bodyAsText()
        if (status != 200) {
            val message = parseOpenAiErrorMessage(responseText) ?: responseText
            throw ProviderError.BadResponse(status, message)
        }

        val firstItem = runCatching {
            // Invalid JSON, a missing "data" array or an empty array all become
            // InvalidResponseFormat.
            json.parseToJsonElement(responseText).jsonObject["data"]?.jsonArray?.firstOrNull()?.jsonObject
        }.getOrNull() ?: throw ProviderError.InvalidResponseFormat

        val base64 = firstItem["b64_json"]?.jsonPrimitive?.content
        val url = firstItem["url"]?.jsonPrimitive?.content
        // Succeeds if either field is present. Neither field is checked for being non-empty here.
        if (base64 == null && url == null) throw ProviderError.InvalidResponseFormat

        // b64_json is raw base64 (no `data:` prefix); url is a remote URL.
        // Both are labelled as PNG.
        return GeneratedMedia(
            kind = MediaKind.IMAGE,
            mediaType = "image/png",
            base64 = base64,
            url = url,
        )
    }

    /**
     * Builds the [ChatChunk] flow for an image-generation request.
     *
     * Emits a single chunk with the rendered [GeneratedMedia] attached.
     * The text body of the chunk includes a `![image](...)` Markdown link
     * (a data URI for base64 bytes, or the hosted URL). Errors propagate
     * through the flow as exceptions.
     */
    private fun imageGenerationFlow(
        model: String,
        messages: List<ChatMessage>,
    ): Flow<ChatChunk> = flow {
        // Earlier turns are ignored. Only the trimmed text of the last user message becomes the
        // prompt.
        val lastUserContent = messages.lastOrNull { it is ChatMessage.User }
            ?.let { (it as ChatMessage.User).content }
            ?.trim()
            .orEmpty()
        if (lastUserContent.isEmpty()) {
            emit(ChatChunk(text = "Image generation needs a non-empty prompt."))
            return@flow
        }

        val rendered = generateImage(prompt = lastUserContent, model = model)
        // A null media type falls back to PNG, matching what generateImage sets.
        val mediaType = rendered.mediaType ?: "image/png"
        val base64 = rendered.base64
        val remoteUrl = rendered.url

        // Build the inline markdown. When we have raw base64 use a data URI;
        // when the upstream returned a hosted URL, embed it directly.
        val markdownImageSrc = when {
            // Inline base64 is preferred over a hosted URL when both are present.
            !base64.isNullOrEmpty() -> "data:$mediaType;base64,$base64"
            !remoteUrl.isNullOrEmpty() -> remoteUrl
            else -> null
        }
        val text = if (markdownImageSrc != null) {
            // A blank line keeps the image as its own block.
            "Generated image for: $lastUserContent\n\n![image]($markdownImageSrc)"
        } else {
            "Generated image (no data returned)."
        }

        emit(
            ChatChunk(
                text = text,
                attachments = listOf(rendered),
            ),
        )
    }

    /**
     * Extract a concise `error.message` (plus type and code) from an OpenAI
     * error response body.
     */
    private fun parseOpenAiErrorMessage(body: String): String? {
        return try {
            val obj = json.parseToJsonElement(body).jsonObject
            // A body with no "error" key gives null, so the caller falls back to the raw body. A
            // non-object "error" throws and also gives null.
            val err = obj["error"]?.jsonObject ?: return null
            val message = err["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val type = err["type"]?.jsonPrimitive?.content
            val code = err["code"]?.jsonPrimitive?.content
            buildString {
                if (message != null) append(message)
                if (type != null) append(" [type=$type]")
                if (code != null) append(" [code=$code]")
            }.trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }
}
