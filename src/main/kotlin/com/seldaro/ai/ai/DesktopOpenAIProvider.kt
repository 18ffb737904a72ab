/*
 * Implements the OpenAI chat provider on the SDK's blocking client, turning its streaming
 * responses into a cold Flow of ChatChunk. chat converts the conversation and tool definitions
 * into request params, emits text deltas as they arrive, and gathers tool-call fragments by index
 * until the stream ends. Token usage is held until the end and attached to the first tool-call
 * chunk, or sent alone when there are no tool calls. SDK exceptions are mapped to ProviderError.
 * The two helpers at the end parse collected tool arguments and convert tool schemas into plain
 * values the SDK accepts.
 */
package com.seldaro.ai.ai

import com.openai.client.OpenAIClient
import com.openai.client.okhttp.OpenAIOkHttpClient
import com.openai.core.JsonValue
import com.openai.errors.OpenAIIoException
import com.openai.errors.OpenAIServiceException
import com.openai.errors.RateLimitException
import com.openai.errors.UnauthorizedException
import com.openai.models.FunctionDefinition
import com.openai.models.FunctionParameters
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam
import com.openai.models.chat.completions.ChatCompletionCreateParams
import com.openai.models.chat.completions.ChatCompletionFunctionTool
import com.openai.models.chat.completions.ChatCompletionMessageFunctionToolCall
import com.openai.models.chat.completions.ChatCompletionStreamOptions
import com.openai.models.chat.completions.ChatCompletionToolMessageParam
import com.seldaro.ai.platform.CredentialStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * OpenAI chat through the vendor's official Java SDK (desktop). The key is read from credential
 * `openai_api_key` and the host from `openai_base_url` on every call. Streams text deltas, then one
 * chunk per tool call in [ChatChunk.toolCall], as the other streaming providers do.
 */
class DesktopOpenAIProvider(
    private val credentialStorage: CredentialStorage,
) : AIProvider {
    override val name: String = "OpenAI"
    override val identifier: String = "openai"

    /**
     * A new client is built for every request, so key or host changes apply at once; only a null
     * base URL falls back to the public endpoint, and a stored empty string is passed through
     * unchanged.
     */
    private fun client(apiKey: String): OpenAIClient = OpenAIOkHttpClient.builder()
        .apiKey(apiKey)
        .baseUrl(credentialStorage.get("openai_base_url") ?: "https://api.openai.com/v1")
        .build()

    /**
     * This only checks that a non-empty key is stored and makes no network call, so a stored but
     * revoked key still counts as available.
     */
    override suspend fun isAvailable(): Boolean = !credentialStorage.get("openai_api_key").isNullOrEmpty()

    /**
     * Models come from the static registry rather than the API; each one is tagged with this
     * provider's identifier, and its capabilities are looked up by id.
     */
    override suspend fun listModels(): List<AIModel> = ModelRegistry.getByProvider("openai").map { info ->
        AIModel(
            id = info.id,
            displayName = info.displayName,
            provider = identifier,
            contextWindow = info.contextWindowTokens,
            supportsTools = info.supportsTools,
            capabilities = ModelRegistry.capabilitiesFor(info.id),
        )
    }

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key is rejected locally as non-transient, without building a client.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        // The SDK call blocks, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // Listing models is used only as an authenticated probe; the result is discarded,
                // and only whether the call throws matters.
                client(apiKey).models().list()
                ValidationResult.Success
            } catch (e: UnauthorizedException) {
                // Only a 401 is non-transient. Every other exception, rate limits included, falls
                // through to the transient branch below.
                ValidationResult.Failure("Invalid API key", isTransient = false)
            } catch (e: Exception) {
                ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
            }
        }
    }

    /**
     * The flow is cold, so the key and base URL are read when it is collected, not when chat is
     * called.
     */
    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val apiKey = credentialStorage.get("openai_api_key")
        if (apiKey.isNullOrEmpty()) throw ProviderError.MissingApiKey
        val params = ChatCompletionCreateParams.builder().model(model)
        // Usage is asked for only from OpenAI's own host: some OpenAI-compatible servers behind
        // `openai_base_url` refuse stream_options.
        if (credentialStorage.get("openai_base_url")?.contains("api.openai.com") != false) {
            params.streamOptions(ChatCompletionStreamOptions.builder().includeUsage(true).build())
        }
        // Message order is kept as given. A Tool message with no toolCallId is sent with an empty
        // id.
        for (message in messages) {
            when (message) {
                is ChatMessage.System -> params.addSystemMessage(message.content)
                is ChatMessage.User -> params.addUserMessage(message.content)
                is ChatMessage.Assistant -> params.addMessage(
                    ChatCompletionAssistantMessageParam.builder().content(message.content).apply {
                        // Replayed tool calls use the function name as the id when the id is null,
                        // and their JsonObject arguments are sent back as JSON text.
                        message.toolCalls.orEmpty().forEach { call ->
                            addToolCall(
                                ChatCompletionMessageFunctionToolCall.builder()
                                    .id(call.id ?: call.function.name)
                                    .function(
                                        ChatCompletionMessageFunctionToolCall.Function.builder()
                                            .name(call.function.name)
                                            .arguments(call.function.arguments.toString())
                                            .build(),
                                    ).build(),
                            )
                        }
                    }.build(),
                )
                is ChatMessage.Tool -> params.addMessage(
                    ChatCompletionToolMessageParam.builder()
                        .toolCallId(message.toolCallId ?: "")
                        .content(message.content)
                        .build(),
                )
            }
        }
        // Each top-level key of inputSchema becomes an additional property of the function
        // parameters. Its value is first converted to plain Java values for JsonValue.from.
        for (tool in tools) {
            params.addTool(
                ChatCompletionFunctionTool.builder().function(
                    FunctionDefinition.builder()
                        .name(tool.name)
                        .description(tool.description)
                        .parameters(
                            FunctionParameters.builder().putAllAdditionalProperties(
                                tool.inputSchema.mapValues { (_, v) -> JsonValue.from(jsonElementToJava(v)) },
                            ).build(),
                        ).build(),
                ).build(),
            )
        }
        // Tool-call fragments are keyed by their index and emitted once the stream has ended.
        val calls = sortedMapOf<Long, Triple<String?, StringBuilder, StringBuilder>>()
        // This holds the last usage reported by the stream; it stays null if the server sends
        // none.
        var usage: TokenUsage? = null
        try {
            // `use` closes the stream on normal end, on a mapped error, and when the collector
            // cancels.
            client(apiKey).chat().completions().createStreaming(params.build()).use { stream ->
                for (chunk in stream.stream().iterator()) {
                    // Usage is read before the choices check because the usage chunk can arrive
                    // with no choices.
                    chunk.usage().ifPresent { usage = TokenUsage(it.promptTokens().toInt(), it.completionTokens().toInt()) }
                    // Chunks without a first choice or delta are skipped once usage has been taken
                    // from them.
                    val delta = chunk.choices().firstOrNull()?.delta() ?: continue
                    val text = delta.content().orElse("")
                    if (text.isNotEmpty()) emit(ChatChunk(text = text))
                    for (fragment in delta.toolCalls().orElse(emptyList())) {
                        // The first fragment for an index creates the entry and fixes its id;
                        // later ids are ignored. Names and arguments are concatenated, so `{"a":`
                        // followed by `1}` becomes `{"a":1}`.
                        val entry = calls.getOrPut(fragment.index()) { Triple(fragment.id().orElse(null), StringBuilder(), StringBuilder()) }
                        fragment.function().ifPresent { f ->
                            f.name().ifPresent { entry.second.append(it) }
                            f.arguments().ifPresent { entry.third.append(it) }
                        }
                    }
                }
            }
        } catch (e: UnauthorizedException) {
            // The specific catches come before OpenAIServiceException, which they extend, so they
            // are matched first; exceptions of any other type propagate unchanged.
            throw ProviderError.AuthError(e.message ?: "Unauthorized")
        } catch (e: RateLimitException) {
            throw ProviderError.RateLimitError()
        } catch (e: OpenAIServiceException) {
            throw ProviderError.BadResponse(e.statusCode(), e.message ?: "")
        } catch (e: OpenAIIoException) {
            throw ProviderError.NetworkError(e.message ?: "Network error")
        }
        // sortedMapOf yields calls in index order. Usage rides only on the first tool-call chunk,
        // so it is reported once.
        calls.values.forEachIndexed { i, (id, name, args) ->
            emit(ChatChunk(toolCall = toolCallFrom(id, name.toString(), args.toString()), usage = usage.takeIf { i == 0 }))
        }
        // With no tool calls, usage gets a trailing chunk of its own; if there is no usage either,
        // nothing more is emitted.
        if (calls.isEmpty() && usage != null) emit(ChatChunk(usage = usage))
    }.flowOn(Dispatchers.IO)
}

/**
 * A streamed tool call with its collected argument text. Arguments that are not a JSON object
 * mark the call malformed and keep the raw text, as [OpenAIProvider] does.
 */
internal fun toolCallFrom(id: String?, name: String, arguments: String): ToolCallData {
    // Blank arguments count as an empty object. Text that fails to parse, or that parses to a
    // non-object such as `[1,2]` (jsonObject throws), yields null through runCatching.
    val parsed = if (arguments.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(arguments).jsonObject }.getOrNull()
    return if (parsed != null) {
        ToolCallData(id = id, function = FunctionCallData(name, parsed))
    } else {
        ToolCallData(
            id = id,
            function = FunctionCallData(name, buildJsonObject {
                // The raw text is capped at 2000 characters, so a huge malformed payload stays
                // bounded.
                put("_raw", arguments.take(2000))
                put("_error", "arguments JSON was malformed")
            }),
            malformed = true,
        )
    }
}

/**
 * Recursively converts a [JsonElement] into plain Java/Kotlin values
 * (Map / List / String / Boolean / Long / Double, or null).
 */
internal fun jsonElementToJava(el: JsonElement): Any? = when (el) {
    is JsonNull -> null
    is JsonObject -> el.entries.associate { (key, value) -> key to jsonElementToJava(value) }
    is JsonArray -> el.map { jsonElementToJava(it) }
    is JsonPrimitive -> {
        // Quoted values stay String even when they read like "42" or "true".
        if (el.isString) {
            // content gives the unquoted text, so "42" becomes the String 42.
            el.content
        } else {
            // Unquoted literals try Boolean, then Long, then Double: 42 becomes Long, 4.2 becomes
            // Double, and anything else keeps its raw text.
            el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
        }
    }
}
