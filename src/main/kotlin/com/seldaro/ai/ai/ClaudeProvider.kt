/*
 * Implements AIProvider against the Anthropic Messages API. The API key and base URL are read from
 * CredentialStorage on each use, so stored changes apply to the next request. validateApiKey sends
 * a one-token probe and maps the HTTP status to a transient or permanent failure. chat translates
 * the conversation and tools into one streaming request and folds its server-sent events into
 * ChatChunks. message_start supplies the input token count that message_delta later reports, and
 * content_block start, delta and stop events assemble each tool call by block index before
 * toolCallOf parses its input.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Anthropic implementation of [AIProvider], backed by Ktor [HttpClient].
 *
 * Streams replies from the Messages API (/messages) as server-sent events. Text deltas are
 * emitted as they arrive; each tool_use block is emitted as one chunk in [ChatChunk.toolCall]
 * once its input JSON is complete, as the other streaming providers do.
 */
class ClaudeProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : AIProvider {
    override val name: String = "Claude"
    /**
     * Stamped as the provider field of every model listModels returns.
     */
    override val identifier: String = "claude"
    /** Read on every access, so a changed stored URL applies to the next call. */
    private val baseUrl: String
        get() = credentialStorage.get("claude_base_url") ?: "https://api.anthropic.com/v1"
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only checks that a non-empty key is stored; no request is made, so a stored but revoked key
     * still reports available.
     */
    override suspend fun isAvailable(): Boolean = !credentialStorage.get("claude_api_key").isNullOrEmpty()

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key fails without any request and is marked non-transient, since retrying the
        // same key cannot succeed.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // The 10 second limit covers the whole probe, including connecting and reading the
            // reply.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                // The smallest request the API answers: one token from the cheapest model.
                val response = httpClient.post("$baseUrl/messages") {
                    anthropicHeaders(apiKey)
                    setBody(buildJsonObject {
                        put("model", "claude-haiku-4-5")
                        put("max_tokens", 1)
                        putJsonArray("messages") { add(buildJsonObject { put("role", "user"); put("content", "hi") }) }
                    }.toString())
                }
                when (val status = response.status.value) {
                    200 -> ValidationResult.Success
                    // The key was rejected, so retrying it is pointless.
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    // Rate limits and server errors are worth retrying; for example, 503 gives
                    // "HTTP 503 — try again shortly". Any other status, such as 400 or 404, is
                    // permanent.
                    429, in 500..599 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (ce: CancellationException) {
            // A timeout from withTimeout becomes a transient failure, while any other cancellation
            // is rethrown so the caller's cancellation still propagates. This catch must stay
            // before the Exception catch, which would otherwise swallow cancellation.
            if (ce is TimeoutCancellationException) ValidationResult.Failure("Timed out", isTransient = true) else throw ce
        } catch (e: Exception) {
            Logger.w("ClaudeProvider", "validateApiKey failed: ${e.message}", e)
            // Other errors, such as DNS or connection failures, are treated as transient and carry
            // their message or "Network error".
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /** The Anthropic models [ModelRegistry] knows. */
    override suspend fun listModels(): List<AIModel> = ModelRegistry.getByProvider("anthropic").map { info ->
        AIModel(
            id = info.id,
            displayName = info.displayName,
            provider = identifier,
            contextWindow = info.contextWindowTokens,
            supportsTools = info.supportsTools,
            capabilities = ModelRegistry.capabilitiesFor(info.id),
        )
    }

    /**
     * A cold flow: nothing is sent until it is collected, and each collection makes a fresh
     * request.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val key = credentialStorage.get("claude_api_key")
        // Raised on collection, not when chat is called, because the key is read inside the flow.
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // All system messages are joined with blank lines into the request's system field, which
        // is left out when the result is empty.
        val system = messages.filterIsInstance<ChatMessage.System>().joinToString("\n\n") { it.content }
        val body = buildJsonObject {
            put("model", model)
            put("max_tokens", MAX_TOKENS)
            put("stream", true)
            if (system.isNotEmpty()) put("system", system)
            // A model unknown to ModelRegistry is treated as vision-capable, so its image blocks
            // are still sent.
            put("messages", translateMessages(messages, ModelRegistry.get(model)?.supportsVision ?: true))
            // The tools field is sent only when tools is non-empty.
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    tools.forEach { t ->
                        add(buildJsonObject {
                            put("name", t.name); put("description", t.description); put("input_schema", t.inputSchema)
                        })
                    }
                }
            }
        }.toString()

        // preparePost with execute keeps the response open while the body streams and releases it
        // when the block ends.
        httpClient.preparePost("$baseUrl/messages") {
            anthropicHeaders(key)
            setBody(body)
            // The socket timeout bounds the idle gap between reads, not the total reply time; a
            // 120 second pause between events fails the stream.
            timeout { socketTimeoutMillis = 120_000 }
        }.execute { response ->
            val status = response.status.value
            if (status != 200) {
                val errorBody = response.bodyAsText()
                // The error text is the parsed API message when the body has one, else the raw
                // body.
                throw ProviderError.BadResponse(status, parseErrorMessage(errorBody) ?: errorBody)
            }
            // Set once by message_start and reported with each message_delta; it stays 0 if no
            // message_start arrives.
            var inputTokens = 0
            // Open tool_use blocks by their content-block index: id, name and the input JSON so far.
            val openTools = mutableMapOf<Int, Triple<String?, String, StringBuilder>>()
            // Each server-sent event's data is parsed as a JSON object, and events whose data is
            // not one are skipped.
            parseSseStream(response.bodyAsChannel()).collect { event ->
                val data = runCatching { json.parseToJsonElement(event.data).jsonObject }.getOrNull() ?: return@collect
                // Events without an index get 0; only the content_block events use it.
                val index = (data["index"] as? JsonPrimitive)?.intOrNull ?: 0
                when ((data["type"] as? JsonPrimitive)?.contentOrNull) {
                    "message_start" -> inputTokens = ((data["message"] as? JsonObject)?.get("usage") as? JsonObject)
                        ?.let { (it["input_tokens"] as? JsonPrimitive)?.intOrNull } ?: 0
                    "content_block_start" -> {
                        val block = data["content_block"] as? JsonObject
                        // Only tool_use blocks are tracked, because text blocks stream their text
                        // straight out through their deltas.
                        if ((block?.get("type") as? JsonPrimitive)?.contentOrNull == "tool_use") {
                            openTools[index] = Triple(
                                (block["id"] as? JsonPrimitive)?.contentOrNull,
                                (block["name"] as? JsonPrimitive)?.contentOrNull ?: "",
                                StringBuilder(),
                            )
                        }
                    }
                    "content_block_delta" -> {
                        val delta = data["delta"] as? JsonObject
                        (delta?.get("text") as? JsonPrimitive)?.contentOrNull?.let { emit(ChatChunk(text = it)) }
                        (delta?.get("partial_json") as? JsonPrimitive)?.contentOrNull?.let { openTools[index]?.third?.append(it) }
                    }
                    "content_block_stop" -> openTools.remove(index)?.let { (id, toolName, input) ->
                        emit(ChatChunk(toolCall = toolCallOf(id, toolName, input.toString())))
                    }
                    "message_delta" -> {
                        // Each message_delta yields one chunk with the stop reason and token
                        // usage; missing output tokens count as 0.
                        val output = ((data["usage"] as? JsonObject)?.get("output_tokens") as? JsonPrimitive)?.intOrNull ?: 0
                        val stop = ((data["delta"] as? JsonObject)?.get("stop_reason") as? JsonPrimitive)?.contentOrNull
                        emit(ChatChunk(finishReason = stop, usage = TokenUsage(inputTokens, output)))
                    }
                    "error" -> throw ProviderError.BadResponse(status, parseErrorMessage(event.data) ?: event.data)
                }
            }
        }
    }

    /**
     * The probe and chat send the same JSON content type, key header and API version header.
     */
    private fun HttpRequestBuilder.anthropicHeaders(key: String) {
        contentType(ContentType.Application.Json)
        header("x-api-key", key)
        header("anthropic-version", API_VERSION)
    }

    /** Blank input is an empty object; input that is not a JSON object marks the call malformed. */
    private fun toolCallOf(id: String?, toolName: String, input: String): ToolCallData {
        // Blank input becomes an empty object, as when a tool call takes no arguments. Input such
        // as "[1]", or a truncated object like {"a":, fails jsonObject or parsing and leaves args
        // null.
        val args = if (input.isBlank()) JsonObject(emptyMap()) else runCatching { json.parseToJsonElement(input).jsonObject }.getOrNull()
        return if (args != null) {
            ToolCallData(id = id, function = FunctionCallData(toolName, args))
        } else {
            ToolCallData(
                id = id,
                function = FunctionCallData(toolName, buildJsonObject {
                    // Keeps up to 2000 characters of the raw input plus an error marker as the
                    // arguments, and flags the call malformed so the caller can see what arrived.
                    put("_raw", input.take(2000)); put("_error", "arguments JSON was malformed")
                }),
                malformed = true,
            )
        }
    }

    /**
     * System messages travel in the request's `system` field. Tool results go back as user turns
     * holding tool_result blocks; consecutive turns of one role are merged, since the API wants
     * user and assistant turns to alternate.
     */
    private fun translateMessages(messages: List<ChatMessage>, visionEnabled: Boolean): JsonArray {
        // An ordered list of role and block-list pairs; the add helper extends the last pair when
        // the role repeats.
        val turns = mutableListOf<Pair<String, MutableList<JsonObject>>>()
        fun add(role: String, block: JsonObject) {
            // For example, an assistant tool_use followed by two Tool messages and then a User
            // message yields one assistant turn and one user turn holding both tool_result blocks
            // and the text.
            if (turns.lastOrNull()?.first == role) turns.last().second += block else turns += role to mutableListOf(block)
        }
        for (message in messages) {
            when (message) {
                is ChatMessage.System -> Unit
                is ChatMessage.User -> {
                    // When vision is enabled, every images entry is sent, and attachments join
                    // only if they are IMAGE kind with base64 data. The filter applies to
                    // attachments alone.
                    val images = if (!visionEnabled) emptyList() else message.images + message.attachments
                        .filter { it.kind == MediaKind.IMAGE && it.base64 != null }
                        .map { ImageContent(it.mediaType, it.base64!!) }
                    // Image blocks go ahead of the text block within the same user turn.
                    images.forEach { image ->
                        add("user", buildJsonObject {
                            put("type", "image")
                            putJsonObject("source") { put("type", "base64"); put("media_type", image.mediaType); put("data", image.base64) }
                        })
                    }
                    // Empty text is dropped when images exist. With no images, a text block is
                    // always added, even an empty one, so the user turn is never empty.
                    if (message.content.isNotEmpty() || images.isEmpty()) {
                        add("user", buildJsonObject { put("type", "text"); put("text", message.content) })
                    }
                }
                is ChatMessage.Assistant -> {
                    // Empty assistant text adds no block, and each tool call follows as its own
                    // tool_use block.
                    if (message.content.isNotEmpty()) add("assistant", buildJsonObject { put("type", "text"); put("text", message.content) })
                    message.toolCalls?.forEach { tc ->
                        add("assistant", buildJsonObject {
                            // A call without an id uses its function name as the id.
                            put("type", "tool_use"); put("id", tc.id ?: tc.function.name)
                            put("name", tc.function.name); put("input", tc.function.arguments)
                        })
                    }
                }
                is ChatMessage.Tool -> add("user", buildJsonObject {
                    // The result's tool_use_id falls back through toolCallId, then toolName, then
                    // an empty string. This matches the tool_use id fallback, so an id-less call
                    // still pairs with its result by name.
                    put("type", "tool_result"); put("tool_use_id", message.toolCallId ?: message.toolName ?: "")
                    put("content", message.content)
                })
            }
        }
        return buildJsonArray {
            // Each merged turn is sent as its role plus its array of content blocks.
            turns.forEach { (role, blocks) -> add(buildJsonObject { put("role", role); put("content", JsonArray(blocks)) }) }
        }
    }

    /** `error.message` with its type from an Anthropic error body, or null. */
    private fun parseErrorMessage(body: String): String? = runCatching {
        // Invalid JSON, or a body with no error object, gives null. For example,
        // {"error":{"type":"overloaded_error","message":"Overloaded"}} gives "Overloaded
        // [type=overloaded_error]".
        val err = json.parseToJsonElement(body).jsonObject["error"]?.jsonObject ?: return null
        val message = (err["message"] as? JsonPrimitive)?.contentOrNull
        val type = (err["type"] as? JsonPrimitive)?.contentOrNull
        // When both message and type are absent, the joined string is empty and becomes null.
        listOfNotNull(message, type?.let { "[type=$it]" }).joinToString(" ").ifEmpty { null }
    }.getOrNull()

    private companion object {
        // Sent as the anthropic-version header on every request.
        const val API_VERSION = "2023-06-01"
        // Caps each chat reply; the validation probe asks for only 1 token.
        const val MAX_TOKENS = 8192
        const val VALIDATION_TIMEOUT_MS: Long = 10_000
    }
}
