/*
 * Talks to Mistral's chat completions endpoint over Ktor, using a bearer key read from credential
 * storage on every call. chat serializes the conversation with translateMessages and the tools as
 * function entries, then posts one streaming request. It turns SSE events into text chunks as they
 * arrive, while piecing tool-call fragments and usage together and emitting those only after the
 * stream ends. A non-200 reply becomes BadResponse, carrying the API's own error message when it
 * can be parsed.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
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
 * Mistral implementation of [AIProvider]. Mistral's chat completions API follows the OpenAI
 * shape: streamed `choices[0].delta` events with content and tool-call fragments, ended by
 * `[DONE]`. Tool calls are emitted one chunk each in [ChatChunk.toolCall] after the stream ends.
 */
class MistralProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
) : AIProvider {
    override val name: String = "Mistral"
    override val identifier: String = "mistral"
    /** Read on every access, so a changed stored URL applies to the next call. */
    private val baseUrl: String
        get() = credentialStorage.get("mistral_base_url") ?: "https://api.mistral.ai/v1"
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only checks that a key is stored; the key is not sent anywhere.
     */
    override suspend fun isAvailable(): Boolean = !credentialStorage.get("mistral_api_key").isNullOrEmpty()

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // The models endpoint serves as an authenticated probe and is given ten seconds.
            withTimeout(10_000) {
                // 401 and 403 mean the key itself is rejected. 429 and any 5xx are temporary, so
                // the same key may pass later. Any other code, such as a 404 from a wrong base
                // URL, is a permanent failure.
                when (val status = httpClient.get("$baseUrl/models") { bearerAuth(apiKey) }.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429, in 500..599 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (ce: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it is caught here first.
            // Only the timeout becomes a result; other cancellation is rethrown so the caller's
            // cancellation still propagates.
            if (ce is TimeoutCancellationException) ValidationResult.Failure("Timed out", isTransient = true) else throw ce
        } catch (e: Exception) {
            // Connection and other I/O failures are logged and marked transient.
            Logger.w("MistralProvider", "validateApiKey failed: ${e.message}", e)
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /** The Mistral models [ModelRegistry] knows. */
    override suspend fun listModels(): List<AIModel> = ModelRegistry.getByProvider("mistral").map { info ->
        AIModel(
            id = info.id,
            displayName = info.displayName,
            provider = identifier,
            contextWindow = info.contextWindowTokens,
            supportsTools = info.supportsTools,
            capabilities = ModelRegistry.capabilitiesFor(info.id),
        )
    }

    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val key = credentialStorage.get("mistral_api_key")
        // Thrown inside the flow, so it surfaces on collection.
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey
        val body = buildJsonObject {
            put("model", model)
            put("stream", true)
            put("messages", translateMessages(messages))
            // The tools key is left out entirely when there are no tools. Each tool's inputSchema
            // is passed unchanged as its parameters.
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    tools.forEach { t ->
                        add(buildJsonObject {
                            put("type", "function")
                            putJsonObject("function") {
                                put("name", t.name); put("description", t.description); put("parameters", t.inputSchema)
                            }
                        })
                    }
                }
            }
        }.toString()

        // With preparePost and execute, the response stays open only inside the block, which lets
        // the body be read as a stream.
        httpClient.preparePost("$baseUrl/chat/completions") {
            contentType(ContentType.Application.Json)
            bearerAuth(key)
            setBody(body)
            // Allows up to two minutes of socket inactivity while the reply streams.
            timeout { socketTimeoutMillis = 120_000 }
        }.execute { response ->
            val status = response.status.value
            // On a non-200 status the whole body is read. The message comes from error.message or
            // a top-level message, so {"error":{"message":"bad model"}} gives "bad model". The raw
            // body is used when neither can be parsed.
            if (status != 200) {
                val errorBody = response.bodyAsText()
                val message = runCatching {
                    val obj = json.parseToJsonElement(errorBody).jsonObject
                    ((obj["error"] as? JsonObject)?.get("message") ?: obj["message"])?.let { (it as? JsonPrimitive)?.contentOrNull }
                }.getOrNull()
                throw ProviderError.BadResponse(status, message ?: errorBody)
            }
            // Tool-call fragments by their stream index: id, name and the argument text so far.
            val calls = sortedMapOf<Int, Triple<String?, String, StringBuilder>>()
            // Usage is read before the delta check because an event may carry usage with no
            // choices. A later usage object replaces an earlier one.
            var usage: TokenUsage? = null
            parseSseStream(response.bodyAsChannel()).collect { event ->
                if (event.data.trim() == "[DONE]") return@collect
                val data = runCatching { json.parseToJsonElement(event.data).jsonObject }.getOrNull() ?: return@collect
                (data["usage"] as? JsonObject)?.let { u ->
                    usage = TokenUsage(
                        (u["prompt_tokens"] as? JsonPrimitive)?.intOrNull ?: 0,
                        (u["completion_tokens"] as? JsonPrimitive)?.intOrNull ?: 0,
                    )
                }
                // Only the first choice is read, and an event without a delta object adds no
                // content.
                val delta = ((data["choices"] as? JsonArray)?.firstOrNull() as? JsonObject)?.get("delta") as? JsonObject
                    ?: return@collect
                (delta["content"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { emit(ChatChunk(text = it)) }
                (delta["tool_calls"] as? JsonArray)?.forEach { element ->
                    val fragment = element as? JsonObject ?: return@forEach
                    // A fragment without an index is put in the next free slot, calls.size.
                    val index = (fragment["index"] as? JsonPrimitive)?.intOrNull ?: calls.size
                    val function = fragment["function"] as? JsonObject
                    // Fragments of one call are merged: an absent id or name keeps the earlier
                    // value, and argument text is appended.
                    // {"index":0,"id":"c1","function":{"name":"read","arguments":"{\"p\""}}
                    // followed by {"index":0,"function":{"arguments":":1}"}} therefore builds read
                    // with {"p":1}.
                    val prior = calls[index]
                    calls[index] = Triple(
                        (fragment["id"] as? JsonPrimitive)?.contentOrNull ?: prior?.first,
                        (function?.get("name") as? JsonPrimitive)?.contentOrNull ?: prior?.second ?: "",
                        (prior?.third ?: StringBuilder()).append((function?.get("arguments") as? JsonPrimitive)?.contentOrNull ?: ""),
                    )
                }
            }
            // Emitted after the stream closes, in ascending index order because calls is sorted.
            calls.values.forEachIndexed { i, (id, toolName, args) ->
                val parsed = if (args.isBlank()) JsonObject(emptyMap()) else runCatching { json.parseToJsonElement(args.toString()).jsonObject }.getOrNull()
                val call = if (parsed != null) {
                    ToolCallData(id, FunctionCallData(toolName, parsed))
                } else {
                    // The malformed call keeps at most 2000 characters of the raw text plus an
                    // _error note, with malformed set to true.
                    ToolCallData(id, FunctionCallData(toolName, buildJsonObject {
                        put("_raw", args.take(2000).toString()); put("_error", "arguments JSON was malformed")
                    }), malformed = true)
                }
                // Usage rides on the first tool-call chunk only, so it is counted once.
                emit(ChatChunk(toolCall = call, usage = if (i == 0) usage else null))
            }
            // With no tool calls, usage still gets a chunk of its own; with no usage seen, nothing
            // more is emitted.
            if (calls.isEmpty() && usage != null) emit(ChatChunk(usage = usage))
        }
    }

    /**
     * Builds the messages array with one object per message, in order, each carrying its role.
     */
    private fun translateMessages(messages: List<ChatMessage>): JsonArray = buildJsonArray {
        for (message in messages) {
            add(buildJsonObject {
                put("role", message.role)
                when (message) {
                    is ChatMessage.System -> put("content", message.content)
                    is ChatMessage.User -> put("content", message.content)
                    is ChatMessage.Assistant -> {
                        put("content", message.content)
                        // tool_calls is added only when the list is non-null. Each call's
                        // arguments object is sent as a JSON string.
                        message.toolCalls?.let { tcs ->
                            putJsonArray("tool_calls") {
                                tcs.forEach { tc ->
                                    add(buildJsonObject {
                                        // A call without an id leaves out the id key instead of
                                        // sending null.
                                        tc.id?.let { put("id", it) }
                                        put("type", "function")
                                        putJsonObject("function") {
                                            put("name", tc.function.name); put("arguments", tc.function.arguments.toString())
                                        }
                                    })
                                }
                            }
                        }
                    }
                    is ChatMessage.Tool -> {
                        put("content", message.content)
                        // tool_call_id and name are each left out when null.
                        message.toolCallId?.let { put("tool_call_id", it) }
                        message.toolName?.let { put("name", it) }
                    }
                }
            })
        }
    }
}
