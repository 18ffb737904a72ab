/*
 * Talks to a local model daemon over plain HTTP, looking up its base URL in credential storage on
 * every call. Probing and model listing use GET /api/tags, and each listed name is enriched from
 * ModelRegistry. pullModel and chat both POST JSON with streaming on and read the reply line by
 * line, skipping blank or unparseable lines. pullModel reports progress through a callback, while
 * chat turns each line into ChatChunk emissions. Before chat sends anything, translateMessages
 * converts the app's message types into the daemon's message JSON.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readLine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Chat through a local Ollama daemon (`/api/chat`, newline-delimited JSON) at the URL stored as
 * `ollama_base_url`. Needs no API key. Also lists the daemon's library (`/api/tags`) and asks it
 * to pull a model (`/api/pull`). Tool calls arrive whole and are emitted one chunk each in
 * [ChatChunk.toolCall].
 */
class OllamaProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : AIProvider {
    override val name: String = "Ollama"
    override val identifier: String = "ollama"
    override val requiresApiKey: Boolean = false
    /** Read on every access, so a changed stored URL applies to the next call. */
    private val baseUrl: String
        get() = credentialStorage.get("ollama_base_url") ?: "http://localhost:11434"
    private val json = Json { ignoreUnknownKeys = true }

    /** True when the daemon answers `/api/tags` within a few seconds. */
    override suspend fun isAvailable(): Boolean = runCatching {
        // After PROBE_TIMEOUT_MS (3 s) withTimeoutOrNull gives null, which maps to false.
        // runCatching turns connection errors into false as well, and a non-2xx status also counts
        // as unavailable.
        withTimeoutOrNull(PROBE_TIMEOUT_MS) { httpClient.get("$baseUrl/api/tags").status.isSuccess() } ?: false
    }.getOrDefault(false)

    /** No key is involved, so any key validates. */
    override suspend fun validateApiKey(apiKey: String): ValidationResult = ValidationResult.Success

    /** The models in the daemon's library; an unreachable daemon throws. */
    override suspend fun listModels(): List<AIModel> {
        val response = httpClient.get("$baseUrl/api/tags")
        // A non-2xx status throws with the raw body, unlike isAvailable, which swallows failures.
        if (!response.status.isSuccess()) throw ProviderError.BadResponse(response.status.value, response.bodyAsText())
        // A body without a models array yields an empty list, while a body that is not a JSON
        // object throws from the parser.
        val models = json.parseToJsonElement(response.bodyAsText()).jsonObject["models"] as? JsonArray ?: return emptyList()
        return models.mapNotNull { element ->
            val name = ((element as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Models unknown to the registry still appear, with no context window and tools off;
            // capabilities come from the registry either way.
            val known = ModelRegistry.get(name)
            AIModel(
                id = name,
                name = name,
                provider = identifier,
                contextWindow = known?.contextWindowTokens,
                supportsTools = known?.supportsTools ?: false,
                capabilities = ModelRegistry.capabilitiesFor(name),
            )
        }
    }

    /**
     * Asks the daemon to pull [reference], passing each status line to [onProgress]. True when
     * the daemon's last status is `success`; an `error` line or any other ending gives false.
     */
    suspend fun pullModel(reference: String, onProgress: (String) -> Unit): Boolean {
        // Holds the latest status seen, and the result depends only on it, so a stream that ends
        // after any status other than success gives false.
        var last: String? = null
        httpClient.preparePost("$baseUrl/api/pull") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("model", reference); put("stream", true) }.toString())
            // A pull can run for a long time, so the overall request timeout is lifted, while the
            // five-minute socket timeout still ends a stalled download.
            timeout { requestTimeoutMillis = Long.MAX_VALUE; socketTimeoutMillis = 300_000 }
        }.execute { response ->
            if (!response.status.isSuccess()) {
                // An HTTP failure is reported through onProgress instead of being thrown; last
                // stays null, so the call returns false.
                onProgress("HTTP ${response.status.value}: ${response.bodyAsText()}")
                return@execute
            }
            val channel = response.bodyAsChannel()
            while (true) {
                // readLine returns null at the end of the stream, which ends the loop.
                val line = channel.readLine() ?: break
                if (line.isBlank()) continue
                // Lines that are not JSON objects are skipped rather than aborting the pull.
                val obj = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                val error = (obj["error"] as? JsonPrimitive)?.contentOrNull
                if (error != null) {
                    onProgress(error)
                    // Clearing last makes the result false even if a success status arrived
                    // earlier in the stream.
                    last = null
                    break
                }
                // Objects with neither an error nor a status are ignored and leave last unchanged.
                val status = (obj["status"] as? JsonPrimitive)?.contentOrNull ?: continue
                val total = (obj["total"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                val done = (obj["completed"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                // Progress is shown as an integer percent only when both counters are present and
                // total is positive, which also avoids dividing by zero; e.g. status "pulling"
                // with completed 250 and total 1000 reports "pulling 25%".
                onProgress(if (total != null && done != null && total > 0) "$status ${done * 100 / total}%" else status)
                last = status
            }
        }
        return last == "success"
    }

    /**
     * The flow is cold: the request is sent each time it is collected, and chunks are emitted
     * while the response is still streaming.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val body = buildJsonObject {
            put("model", model)
            put("stream", true)
            put("messages", translateMessages(messages))
            // When no tools are given, the tools key is left out entirely rather than sent as an
            // empty array.
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    tools.forEach { t ->
                        add(buildJsonObject {
                            put("type", "function")
                            putJsonObject("function") {
                                // inputSchema is passed through unchanged as the function's
                                // parameters.
                                put("name", t.name); put("description", t.description); put("parameters", t.inputSchema)
                            }
                        })
                    }
                }
            }
        }.toString()

        httpClient.preparePost("$baseUrl/api/chat") {
            contentType(ContentType.Application.Json)
            setBody(body)
            // Only the socket timeout is set, so a long reply keeps going as long as bytes arrive
            // within five minutes; the overall request timeout stays at the client's setting.
            timeout { socketTimeoutMillis = 300_000 }
        }.execute { response ->
            if (!response.status.isSuccess()) {
                val errorBody = response.bodyAsText()
                // The error field of a JSON error body is preferred as the message; if the body is
                // not such JSON, its raw text is used.
                val message = runCatching { (json.parseToJsonElement(errorBody).jsonObject["error"] as? JsonPrimitive)?.contentOrNull }.getOrNull()
                throw ProviderError.BadResponse(response.status.value, message ?: errorBody)
            }
            val channel = response.bodyAsChannel()
            // Counts tool calls across the whole stream, so every generated id is unique within
            // one reply.
            var callIndex = 0
            while (true) {
                val line = channel.readLine() ?: break
                if (line.isBlank()) continue
                // Unparseable lines are skipped, but a parsed line carrying an error field throws,
                // reported with status 200 because the HTTP status was already successful.
                val obj = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
                (obj["error"] as? JsonPrimitive)?.contentOrNull?.let { throw ProviderError.BadResponse(200, it) }
                // Text and tool calls can both appear in one line, and empty content strings are
                // not emitted.
                val message = obj["message"] as? JsonObject
                (message?.get("content") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
                    ?.let { emit(ChatChunk(text = it)) }
                (message?.get("tool_calls") as? JsonArray)?.forEach { element ->
                    val function = (element as? JsonObject)?.get("function") as? JsonObject ?: return@forEach
                    // Entries without a function object are skipped, but a call with a missing
                    // name is kept with an empty name.
                    val toolName = (function["name"] as? JsonPrimitive)?.contentOrNull ?: ""
                    // Ollama sends the arguments as an object; a string form is parsed.
                    val args = when (val raw = function["arguments"]) {
                        is JsonObject -> raw
                        is JsonPrimitive -> runCatching { json.parseToJsonElement(raw.content).jsonObject }.getOrNull()
                        else -> JsonObject(emptyMap())
                    }
                    // Ids take the form call_<n>_<name>; e.g. if the first two calls are both to
                    // search, they become call_0_search and call_1_search. The counter also
                    // advances for malformed calls.
                    val id = "call_${callIndex++}_$toolName"
                    // args is null only when arguments arrived as a string that isn't a JSON
                    // object. That call is still emitted, flagged malformed, carrying the raw text
                    // cut to 2000 characters and an _error note.
                    emit(ChatChunk(toolCall = if (args != null) {
                        ToolCallData(id, FunctionCallData(toolName, args))
                    } else {
                        ToolCallData(id, FunctionCallData(toolName, buildJsonObject {
                            put("_raw", function["arguments"].toString().take(2000)); put("_error", "arguments JSON was malformed")
                        }), malformed = true)
                    }))
                }
                // The done line ends reading. Usage is emitted only when at least one count is
                // present, with a missing count taken as 0; e.g. prompt_eval_count 12 alone gives
                // TokenUsage(12, 0).
                if ((obj["done"] as? JsonPrimitive)?.booleanOrNull == true) {
                    val input = (obj["prompt_eval_count"] as? JsonPrimitive)?.intOrNull
                    val output = (obj["eval_count"] as? JsonPrimitive)?.intOrNull
                    if (input != null || output != null) {
                        emit(ChatChunk(finishReason = (obj["done_reason"] as? JsonPrimitive)?.contentOrNull, usage = TokenUsage(input ?: 0, output ?: 0)))
                    }
                    break
                }
            }
        }
    }

    /**
     * Every message keeps its role string, and the per-type branches only add the fields belonging
     * to that role.
     */
    private fun translateMessages(messages: List<ChatMessage>): JsonArray = buildJsonArray {
        for (message in messages) {
            add(buildJsonObject {
                put("role", message.role)
                when (message) {
                    is ChatMessage.System -> put("content", message.content)
                    is ChatMessage.User -> {
                        put("content", message.content)
                        // Images come from the images list plus image attachments that carry
                        // base64 data; attachments of another kind or without data are skipped.
                        val images = message.images.map { it.base64 } + message.attachments
                            .filter { it.kind == MediaKind.IMAGE && it.base64 != null }.map { it.base64!! }
                        // The images key is omitted when there are none.
                        if (images.isNotEmpty()) putJsonArray("images") { images.forEach { add(JsonPrimitive(it)) } }
                    }
                    is ChatMessage.Assistant -> {
                        put("content", message.content)
                        // tool_calls is written whenever the list is non-null, so an empty list
                        // still produces an empty array. Only the name and arguments are sent, not
                        // the call ids.
                        message.toolCalls?.let { tcs ->
                            putJsonArray("tool_calls") {
                                tcs.forEach { tc ->
                                    add(buildJsonObject {
                                        putJsonObject("function") { put("name", tc.function.name); put("arguments", tc.function.arguments) }
                                    })
                                }
                            }
                        }
                    }
                    is ChatMessage.Tool -> {
                        put("content", message.content)
                        // tool_name is added only when the message carries one.
                        message.toolName?.let { put("tool_name", it) }
                    }
                }
            })
        }
    }

    private companion object {
        /**
         * Time cap for the isAvailable probe, in milliseconds.
         */
        const val PROBE_TIMEOUT_MS = 3_000L
    }
}
