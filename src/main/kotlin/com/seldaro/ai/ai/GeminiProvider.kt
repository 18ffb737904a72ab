/*
 * Adapts the app's chat and image-generation contracts to the Gemini Generative Language REST API.
 * Chat requests pass through translateMessages and translateTools to become one JSON body. That
 * body is streamed back over server-sent events, and each data payload is turned into a ChatChunk
 * by parseSSEData. A bounded retry loop wraps the stream and stops retrying once any content has
 * reached the collector. Image-capable models are routed to a one-shot generateContent call whose
 * inline image is emitted as a single markdown chunk. The API key is read from credential storage
 * on every use rather than held in a field.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Google Gemini provider.
 * Uses Generative Language API: POST {baseUrl}/models/{model}:streamGenerateContent
 */
class GeminiProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage
) : AIProvider, ImageGenerator {

    /**
     * Also copied into each AIModel's provider field by geminiModel, so models listed here can be
     * matched back to this provider.
     */
    override val identifier: String = "gemini"
    override val name: String = "Gemini"

    // ── ImageGenerator.canGenerateImages ─────────────────────────────────────
    // True when a Gemini API key is stored.
    override suspend fun canGenerateImages(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * Every endpoint used here (model list, streamGenerateContent, generateContent) is built from
     * this prefix.
     */
    private val baseUrl = "https://generativelanguage.googleapis.com/v1beta"
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The getter reads storage on each access, so a key saved or removed after construction takes
     * effect on the next call without recreating the provider.
     */
    private val apiKey: String?
        get() = credentialStorage.get("gemini_api_key")

    override suspend fun isAvailable(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * Checks a candidate key (not the stored one) by listing models under a 10-second cap. Status
     * codes are sorted into success, permanent failure and transient failure; for example 503
     * gives a transient "HTTP 503 — try again shortly", while 404 gives a non-transient "HTTP
     * 404".
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models?key=$apiKey")
                when (response.status.value) {
                    200          -> ValidationResult.Success
                    401, 403     -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429, in 500..599 -> ValidationResult.Failure(
                        reason = "HTTP ${response.status.value} — try again shortly",
                        isTransient = true
                    )
                    else         -> ValidationResult.Failure("HTTP ${response.status.value}", isTransient = false)
                }
            }
        } catch (c: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so the timeout has to be
            // picked out inside this branch; any other cancellation is rethrown so the caller's
            // cancellation still propagates.
            if (c is TimeoutCancellationException) {
                Logger.w("GeminiProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
                ValidationResult.Failure("Timed out", isTransient = true)
            } else {
                throw c
            }
        } catch (e: Exception) {
            // Any other failure, such as a connection error, is treated as transient and reported
            // with its message, or "Network error" when it has none.
            Logger.w("GeminiProvider", "validateApiKey failed: ${e.message}", e)
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /**
     * The list is fixed in code, not fetched from the API; capabilities for each entry still come
     * from ModelRegistry when it knows the id.
     */
    override suspend fun listModels(): List<AIModel> {
        return listOf(
            geminiModel(id = "gemini-2.0-flash", displayName = "Gemini 2.0 Flash", contextWindow = 1_000_000),
            geminiModel(id = "gemini-2.5-flash", displayName = "Gemini 2.5 Flash", contextWindow = 1_048_576),
            geminiModel(id = "gemini-2.5-flash-preview-05-20", displayName = "Gemini 2.5 Flash Preview (05-20)", contextWindow = 1_048_576),
            geminiModel(id = "gemini-2.5-pro", displayName = "Gemini 2.5 Pro", contextWindow = 1_048_576)
        )
    }

    private fun geminiModel(id: String, displayName: String, contextWindow: Int): AIModel {
        // A registry entry wins; otherwise a fallback capability set is built from the context
        // window passed in.
        val capabilities = ModelRegistry.capabilitiesFor(id)
            ?: ModelCapabilities(contextWindow, true, true)
        return AIModel(
            id = id,
            name = displayName,
            provider = identifier,
            contextWindow = contextWindow,
            capabilities = capabilities
        )
    }

    /**
     * These four checks default to true for a model ModelRegistry does not know, so unknown models
     * get every media kind forwarded by translateMessages.
     */
    private fun modelSupportsVision(model: String): Boolean =
        ModelRegistry.get(model)?.supportsVision ?: true

    private fun modelSupportsAudio(model: String): Boolean =
        ModelRegistry.get(model)?.supportsAudio ?: true

    private fun modelSupportsVideo(model: String): Boolean =
        ModelRegistry.get(model)?.supportsVideo ?: true

    private fun modelSupportsDocuments(model: String): Boolean =
        ModelRegistry.get(model)?.supportsDocuments ?: true

    /**
     * Models registered as image generators bypass the chat request entirely and ignore the tools;
     * every other model goes to the overload below with grounding off.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> = if (ModelRegistry.get(model)?.supportsImageGeneration == true) {
        imageGenerationFlow(model, messages)
    } else {
        chat(model, messages, tools, enableGrounding = false)
    }

    /**
     * The flow is cold, so the key check, request building and HTTP call all happen only when the
     * flow is collected, and again on each collection.
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
        enableGrounding: Boolean = false
    ): Flow<ChatChunk> = flow {
        val key = apiKey
        // Thrown inside the flow, so the caller sees MissingApiKey when collecting, not when
        // calling chat.
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        val translated = translateMessages(
            messages,
            modelSupportsVision(model),
            modelSupportsAudio(model),
            modelSupportsVideo(model),
            modelSupportsDocuments(model)
        )
        val translatedTools = translateTools(tools)

        val requestBody = buildJsonObject {
            put("contents", translated.contents)

            // The system_instruction field is left out entirely when the thread has no system
            // messages.
            if (translated.systemInstruction != null) {
                put("system_instruction", translated.systemInstruction)
            }

            val hasToolDecls = translatedTools.isNotEmpty()
            // The tools array holds at most two entries, one object wrapping all function
            // declarations and one enabling search grounding, and it is omitted when neither
            // applies.
            if (hasToolDecls || enableGrounding) {
                putJsonArray("tools") {
                    if (hasToolDecls) {
                        add(buildJsonObject {
                            put("functionDeclarations", JsonArray(translatedTools))
                        })
                    }
                    if (enableGrounding) {
                        add(buildJsonObject {
                            put("googleSearch", buildJsonObject { })
                        })
                    }
                }
            }

            put("safetySettings", safetySettings)
        }

        // alt=sse makes the endpoint answer as a server-sent-event stream, which parseSseStream
        // below splits into data payloads.
        val url = "$baseUrl/models/$model:streamGenerateContent?alt=sse"

        var attempt = 0
        val maxAttempts = 3
        val retryableStatuses = setOf(429, 500, 502, 503, 504)
        // Indexed by the current attempt; with maxAttempts 3 a retry only happens from attempts 0
        // and 1, so the waits are 1000 ms and then 2000 ms.
        val backoffDelaysMs = longArrayOf(1_000L, 2_000L, 4_000L)
        // True once any chunk has been emitted — network errors after this point
        // propagate instead of being retried.
        var emittedContent = false

        while (true) {
            var shouldRetry = false
            // The delay is chosen before the request so the log line and the later wait use the
            // same value; minOf keeps the index inside the array.
            val delayMs = backoffDelaysMs[minOf(attempt, backoffDelaysMs.size - 1)]
            try {
                httpClient.preparePost(url) {
                    header("x-goog-api-key", key)
                    contentType(ContentType.Application.Json)
                    setBody(requestBody.toString())
                }.execute { response ->
                    val status = response.status.value
                    // A retryable status on a non-final attempt returns from execute without
                    // reading the body; on the final attempt the same status falls through to the
                    // error branch below and is thrown.
                    if (status in retryableStatuses && attempt < maxAttempts - 1) {
                        Logger.w(
                            "GeminiProvider",
                            "HTTP $status — retrying in ${delayMs}ms (attempt ${attempt + 1}/$maxAttempts)"
                        )
                        shouldRetry = true
                        return@execute
                    }
                    if (status != 200) {
                        // If even the error body cannot be read, an empty string is used so the
                        // BadResponse still carries the status.
                        val errorBody = runCatching { response.bodyAsText() }.getOrDefault("")
                        // A JSON error envelope is condensed to its message, status and code; any
                        // other body is passed through as is.
                        val nice = parseGeminiErrorMessage(errorBody) ?: errorBody
                        throw ProviderError.BadResponse(status, nice)
                    }
                    response.bodyAsChannel().parseSseStream { data ->
                        parseSSEData(data, json)?.let {
                            // Set before emit, so a failure raised while the collector handles
                            // this first chunk already counts as partial content and is not
                            // retried.
                            emittedContent = true
                            emit(it)
                        }
                    }
                }
            } catch (e: ProviderError) {
                // Caught ahead of the general handler so BadResponse and other ProviderErrors
                // surface at once instead of being retried as network errors.
                throw e
            } catch (e: Exception) {
                // Retrying after content was emitted would make the collector see the start of the
                // reply twice.
                if (emittedContent) throw e  // partial content streamed — don't retry
                if (attempt < maxAttempts - 1) {
                    Logger.w(
                        "GeminiProvider",
                        "network error — retrying in ${delayMs}ms (attempt ${attempt + 1}/$maxAttempts): ${e.message}"
                    )
                    shouldRetry = true
                } else {
                    throw e
                }
            }
            // Leaves the loop after a completed stream, and also guards against counting past the
            // last attempt.
            if (!shouldRetry || attempt >= maxAttempts - 1) break
            attempt++
            emit(ChatChunk("[Retrying...]"))
            delay(delayMs)
        }
    }

    /**
     * systemInstruction is null when the thread has no system messages; contents holds every other
     * message in order.
     */
    private data class TranslatedContent(val systemInstruction: JsonObject?, val contents: JsonArray)

    /**
     * System messages are pulled out and merged into one instruction; user, assistant and tool
     * messages become contents entries with the API's user and model roles, keeping their order.
     */
    private fun translateMessages(
        messages: List<ChatMessage>,
        visionEnabled: Boolean = true,
        audioEnabled: Boolean = true,
        videoEnabled: Boolean = true,
        documentsEnabled: Boolean = true
    ): TranslatedContent {
        val systemTexts = mutableListOf<String>()
        // When a ChatMessage.Tool omits its toolName we can still recover it by
        // looking up the originating call in any Assistant.toolCalls entry on
        // this thread.
        val callIdToName = buildMap<String, String> {
            // The map covers the whole thread, so a tool result resolves its name wherever the
            // matching call sits; a later call with the same id overwrites an earlier one.
            messages.forEach { m ->
                if (m is ChatMessage.Assistant) {
                    m.toolCalls?.forEach { tc ->
                        if (!tc.id.isNullOrEmpty()) put(tc.id, tc.function.name)
                    }
                }
            }
        }
        val contents = buildJsonArray {
            for (msg in messages) {
                when (msg) {
                    is ChatMessage.System -> systemTexts.add(msg.content)
                    is ChatMessage.User -> {
                        // Inline images are dropped entirely when the model lacks vision, while
                        // the text is still sent.
                        val images = if (visionEnabled) msg.images else emptyList()
                        // Attachments are forwarded only when they carry data and
                        // the model supports their kind.
                        val mediaAttachments = msg.attachments.filter {
                            it.base64 != null && when (it.kind) {
                                MediaKind.IMAGE    -> visionEnabled
                                MediaKind.AUDIO    -> audioEnabled
                                MediaKind.VIDEO    -> videoEnabled
                                MediaKind.DOCUMENT -> documentsEnabled
                            }
                        }
                        val hasMedia = images.isNotEmpty() || mediaAttachments.isNotEmpty()
                        add(buildJsonObject {
                            put("role", "user")
                            putJsonArray("parts") {
                                // The text part is skipped only when it is empty and media is
                                // present, so parts is never empty; an empty message with no media
                                // becomes a single empty text part.
                                if (msg.content.isNotEmpty() || !hasMedia) {
                                    add(buildJsonObject { put("text", msg.content) })
                                }
                                for (img in images) {
                                    add(buildJsonObject {
                                        putJsonObject("inlineData") {
                                            put("mimeType", img.mediaType)
                                            put("data", img.base64)
                                        }
                                    })
                                }
                                for (att in mediaAttachments) {
                                    add(buildJsonObject {
                                        putJsonObject("inlineData") {
                                            put("mimeType", att.mediaType)
                                            // The filter above kept only attachments whose base64
                                            // is non-null, which the non-null assertion depends
                                            // on.
                                            put("data", att.base64!!)
                                        }
                                    })
                                }
                            }
                        })
                    }
                    is ChatMessage.Assistant -> {
                        // Assistant turns are sent with the model role, text part first and then
                        // one functionCall part for each tool call, in order.
                        val hasContent = msg.content.isNotEmpty()
                        val hasToolCalls = !msg.toolCalls.isNullOrEmpty()
                        add(buildJsonObject {
                            put("role", "model")
                            put("parts", buildJsonArray {
                                if (hasContent) {
                                    add(buildJsonObject { put("text", msg.content) })
                                }
                                msg.toolCalls?.forEach { call ->
                                    add(buildJsonObject {
                                        putJsonObject("functionCall") {
                                            put("name", call.function.name)
                                            put("args", call.function.arguments)
                                        }
                                    })
                                }
                                // A single space stands in when the turn has neither text nor tool
                                // calls, so the parts array is never empty.
                                if (!hasContent && !hasToolCalls) {
                                    add(buildJsonObject { put("text", " ") })
                                }
                            })
                        })
                    }
                    is ChatMessage.Tool -> {
                        // The name is taken from the message, then from the matching assistant
                        // tool call, and only then falls back to the literal "tool".
                        val resolvedName = msg.toolName
                            ?: (msg.toolCallId?.let { callIdToName[it] })
                            ?: run {
                                Logger.w(
                                    "GeminiProvider",
                                    "tool message missing toolName and unresolved toolCallId=${msg.toolCallId} — falling back to 'tool'"
                                )
                                "tool"
                            }
                        // Tool results travel as user turns carrying a functionResponse; the
                        // resolved name appears twice, and the call id is included only when
                        // present.
                        add(buildJsonObject {
                            put("role", "user")
                            putJsonArray("parts") {
                                add(buildJsonObject {
                                    putJsonObject("functionResponse") {
                                        put("name", resolvedName)
                                        putJsonObject("response") {
                                            put("name", resolvedName)
                                            msg.toolCallId?.let { put("id", it) }
                                            put("output", msg.content)
                                        }
                                    }
                                })
                            }
                        })
                    }
                }
            }
        }

        /**
         * Multiple system messages join with a blank line between them; for example "Be brief" and
         * "Use English" become "Be brief\n\nUse English".
         */
        val systemInstruction = if (systemTexts.isEmpty()) null else buildJsonObject {
            putJsonArray("parts") {
                add(buildJsonObject { put("text", systemTexts.joinToString("\n\n")) })
            }
        }

        return TranslatedContent(systemInstruction = systemInstruction, contents = contents)
    }

    /**
     * Unlike chat, this is a single non-streaming generateContent call, with the response
     * modalities restricted to IMAGE, and it makes no retries.
     */
    override suspend fun generateImage(prompt: String, model: String): GeneratedMedia {
        val key = apiKey
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        val requestBody = buildJsonObject {
            putJsonArray("contents") {
                add(buildJsonObject {
                    put("role", "user")
                    putJsonArray("parts") {
                        add(buildJsonObject { put("text", prompt) })
                    }
                })
            }
            putJsonObject("generationConfig") {
                putJsonArray("responseModalities") { add(JsonPrimitive("IMAGE")) }
            }
        }.toString()

        val response = httpClient.post("$baseUrl/models/$model:generateContent") {
            header("x-goog-api-key", key)
            contentType(ContentType.Application.Json)
            setBody(requestBody)
        }
        val status = response.status.value
        // The body is read before the status check so the error branch can build its message from
        // it.
        val raw = response.bodyAsText()
        if (status != 200) {
            val nice = parseGeminiErrorMessage(raw) ?: raw
            throw ProviderError.BadResponse(status, nice)
        }

        // Takes the first part of the first candidate that carries inlineData; a malformed body or
        // no image part both become InvalidResponseFormat.
        val inline = runCatching {
            val obj = json.parseToJsonElement(raw).jsonObject
            val candidate = (obj["candidates"] as? JsonArray)?.firstOrNull()?.jsonObject
            val parts = candidate?.get("content")?.jsonObject?.get("parts") as? JsonArray
            parts?.firstNotNullOfOrNull { it.jsonObject["inlineData"]?.jsonObject }
        }.getOrNull() ?: throw ProviderError.InvalidResponseFormat

        val data = inline["data"]?.jsonPrimitive?.content
            ?: throw ProviderError.InvalidResponseFormat
        // The image type falls back to image/png when the response omits mimeType.
        val mime = inline["mimeType"]?.jsonPrimitive?.content ?: "image/png"
        return GeneratedMedia(kind = MediaKind.IMAGE, mediaType = mime, base64 = data)
    }

    /**
     * Only the newest user message is used as the prompt, and earlier turns are ignored. A thread
     * with no user message fails with InvalidResponseFormat.
     */
    private fun imageGenerationFlow(model: String, messages: List<ChatMessage>): Flow<ChatChunk> = flow {
        val prompt = messages.lastOrNull { it is ChatMessage.User }
            ?.let { (it as ChatMessage.User).content }
            ?: throw ProviderError.InvalidResponseFormat
        val media = generateImage(prompt, model)
        // The whole image arrives as one chunk, a markdown image whose source is a base64 data URI
        // built from the returned type and data.
        emit(ChatChunk(text = "![Generated Image](data:${media.mediaType};base64,${media.base64})"))
    }

    /**
     * Each tool becomes a function declaration; parameters is left out when the input schema is
     * empty.
     */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> =
        tools.map { tool ->
            buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                if (tool.inputSchema.isNotEmpty()) {
                    put("parameters", tool.inputSchema)
                }
            }
        }

    /**
     * Built once per provider and attached to every chat request; all four harm categories share
     * the BLOCK_ONLY_HIGH threshold.
     */
    private val safetySettings: JsonArray = buildJsonArray {
        for (category in listOf(
            "HARM_CATEGORY_HARASSMENT",
            "HARM_CATEGORY_HATE_SPEECH",
            "HARM_CATEGORY_SEXUALLY_EXPLICIT",
            "HARM_CATEGORY_DANGEROUS_CONTENT"
        )) {
            add(buildJsonObject {
                put("category", category)
                put("threshold", "BLOCK_ONLY_HIGH")
            })
        }
    }

    private fun ChatMessage.contentText(): String = when (this) {
        is ChatMessage.System -> content
        is ChatMessage.User -> content
        is ChatMessage.Assistant -> content
        is ChatMessage.Tool -> content
    }

    /**
     * A rough estimate of four characters per token using integer division, so 10 characters of
     * text give 2; images and attachments are not counted.
     */
    fun estimateTokens(messages: List<ChatMessage>): Int {
        val chars = messages.sumOf { it.contentText().length }
        return chars / 4
    }

    /**
     * Pull a human-readable message out of the JSON error envelope Gemini
     * returns for HTTP 4xx/5xx. Returns null if the body isn't JSON or
     * doesn't fit the envelope shape — callers should fall back to the raw
     * body in that case. Example input:
     *
     * ```json
     * {"error":{"code":400,"message":"Invalid name at 'name' …","status":"INVALID_ARGUMENT"}}
     * ```
     * → "Invalid name at 'name' … [status=INVALID_ARGUMENT] [code=400]"
     */
    internal fun parseGeminiErrorMessage(body: String): String? {
        return try {
            val obj = json.parseToJsonElement(body).jsonObject
            // A body that parses but has no error object gives null, so the caller shows the raw
            // body instead.
            val error = obj["error"]?.jsonObject ?: return null
            // A blank message is treated as absent, so only the status and code tags remain.
            val message = error["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val status = error["status"]?.jsonPrimitive?.content
            val code = error["code"]?.jsonPrimitive?.content
            buildString {
                if (message != null) append(message)
                if (status != null) append(" [status=$status]")
                if (code != null) append(" [code=$code]")
            }.trim().takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            // Non-JSON bodies, such as HTML error pages, and non-object JSON both end up here.
            null
        }
    }

    /**
     * One chunk from one SSE data payload of streamGenerateContent: the text parts joined, the
     * function calls (one in [ChatChunk.toolCall], all of them in [ChatChunk.toolCalls]), the
     * finish reason and usage. A payload that is not a JSON object, or carries none of these,
     * gives null.
     */
    private fun parseSSEData(data: String, json: Json): ChatChunk? {
        val obj = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
        // Usage appears only on payloads that carry usageMetadata; a missing or non-numeric count
        // becomes 0.
        val usage = (obj["usageMetadata"] as? JsonObject)?.let { u ->
            TokenUsage(
                (u["promptTokenCount"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
                (u["candidatesTokenCount"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0,
            )
        }
        // Only the first candidate is read; any others in the payload are ignored.
        val candidate = (obj["candidates"] as? JsonArray)?.firstOrNull() as? JsonObject
        val finishReason = (candidate?.get("finishReason") as? JsonPrimitive)?.content
        val parts = ((candidate?.get("content") as? JsonObject)?.get("parts") as? JsonArray).orEmpty()
        val text = StringBuilder()
        val calls = mutableListOf<ToolCallData>()
        for (part in parts.mapNotNull { it as? JsonObject }) {
            (part["text"] as? JsonPrimitive)?.content?.let { text.append(it) }
            (part["functionCall"] as? JsonObject)?.let { fc ->
                val name = (fc["name"] as? JsonPrimitive)?.content ?: ""
                // Gemini gives calls no id; the name and the call's place in the event stand in.
                calls += ToolCallData("${name}_${calls.size}", FunctionCallData(name, fc["args"] as? JsonObject ?: JsonObject(emptyMap())))
            }
        }
        // A safety stop is made visible as text appended after any partial text in the same
        // payload.
        if (finishReason == "SAFETY") text.append("[Response blocked by safety filter]")
        // Payloads carrying nothing useful are dropped here, so the stream never emits empty
        // chunks for them.
        if (text.isEmpty() && calls.isEmpty() && finishReason == null && usage == null) return null
        return ChatChunk(
            text = text.toString(),
            toolCall = calls.firstOrNull(),
            toolCalls = calls.ifEmpty { null },
            finishReason = finishReason,
            usage = usage,
        )
    }

    /** Hard cap on the validation request. */
    private companion object {
        /**
         * Passed to withTimeout in validateApiKey, giving ten seconds.
         */
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }
}
