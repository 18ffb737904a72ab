/*
 * Adapts the provider contract to Anthropic's Messages API through the Java SDK, building a fresh
 * client from stored credentials for each call. chat turns the conversation into
 * MessageCreateParams: system text is lifted out, assistant tool calls become tool_use blocks and
 * tool replies become user turns holding a tool_result block. It then walks the streaming events,
 * emitting text deltas as they arrive while it gathers tool_use inputs and token usage, and emits
 * those only after the stream closes. SDK exceptions are mapped to ProviderError types, and the
 * flow runs on Dispatchers.IO because the SDK stream blocks.
 */
package com.seldaro.ai.ai

import com.anthropic.client.AnthropicClient
import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.anthropic.core.JsonValue
import com.anthropic.errors.AnthropicIoException
import com.anthropic.errors.AnthropicServiceException
import com.anthropic.errors.RateLimitException
import com.anthropic.errors.UnauthorizedException
import com.anthropic.models.messages.ContentBlockParam
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.Tool
import com.anthropic.models.messages.ToolResultBlockParam
import com.anthropic.models.messages.ToolUseBlockParam
import com.seldaro.ai.platform.CredentialStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Claude chat through Anthropic's official Java SDK (desktop). The key is read from credential
 * `claude_api_key` and the host from `claude_base_url` (the API root with or without `/v1`) on
 * every call. Streams text deltas, then one chunk per tool_use block in [ChatChunk.toolCall].
 */
class DesktopClaudeProvider(
    private val credentialStorage: CredentialStorage,
) : AIProvider {
    override val name: String = "Claude"
    override val identifier: String = "claude"

    private fun client(apiKey: String): AnthropicClient = AnthropicOkHttpClient.builder()
        .apiKey(apiKey)
        // The SDK adds the /v1 segment itself.
        .baseUrl((credentialStorage.get("claude_base_url") ?: "https://api.anthropic.com").trimEnd('/').removeSuffix("/v1"))
        .build()

    /**
     * Only checks that a key is stored and makes no network call, so a wrong key still reports as
     * available.
     */
    override suspend fun isAvailable(): Boolean = !credentialStorage.get("claude_api_key").isNullOrEmpty()

    /**
     * Models come from the static registry entries tagged "anthropic" and are relabelled with this
     * provider's identifier, "claude".
     */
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
     * A successful model listing proves the key. A 401 is a permanent failure, while any other
     * exception (network, rate limit, server error) is marked transient.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        // Runs on the IO dispatcher because the SDK list call blocks the thread.
        return withContext(Dispatchers.IO) {
            try {
                client(apiKey).models().list()
                ValidationResult.Success
            } catch (e: UnauthorizedException) {
                ValidationResult.Failure("Invalid API key", isTransient = false)
            } catch (e: Exception) {
                ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
            }
        }
    }

    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val apiKey = credentialStorage.get("claude_api_key")
        // Checked inside the flow, so the error surfaces when the flow is collected, not when chat
        // is called.
        if (apiKey.isNullOrEmpty()) throw ProviderError.MissingApiKey
        // Every reply is capped at MAX_TOKENS, 8192 output tokens.
        val params = MessageCreateParams.builder().model(model).maxTokens(MAX_TOKENS)
        // The Messages API takes the system prompt apart from the turns.
        messages.filterIsInstance<ChatMessage.System>().takeIf { it.isNotEmpty() }
            ?.let { system -> params.system(system.joinToString("\n\n") { it.content }) }
        // Turn order is kept by walking the list once. System entries are skipped here because
        // they were already joined, so two system prompts "A" and "B" become "A\n\nB". An
        // assistant turn with empty text sends only its tool_use blocks, and a call without an id
        // uses its function name as the id. Each tool result goes back as a user turn holding one
        // tool_result block.
        for (message in messages) {
            when (message) {
                is ChatMessage.System -> Unit
                is ChatMessage.User -> params.addUserMessage(message.content)
                is ChatMessage.Assistant -> params.addAssistantMessageOfContentBlockParams(
                    listOfNotNull(message.content.takeIf { it.isNotEmpty() }?.let { ContentBlockParam.ofText(it) }) +
                        message.toolCalls.orEmpty().map { call ->
                            ContentBlockParam.ofToolUse(
                                ToolUseBlockParam.builder()
                                    .id(call.id ?: call.function.name)
                                    .name(call.function.name)
                                    .input(
                                        ToolUseBlockParam.Input.builder().putAllAdditionalProperties(
                                            call.function.arguments.mapValues { (_, v) -> JsonValue.from(jsonElementToJava(v)) },
                                        ).build(),
                                    ).build(),
                            )
                        },
                )
                is ChatMessage.Tool -> params.addUserMessageOfContentBlockParams(
                    listOf(
                        ContentBlockParam.ofToolResult(
                            ToolResultBlockParam.builder().toolUseId(message.toolCallId ?: "").content(message.content).build(),
                        ),
                    ),
                )
            }
        }
        // Each tool schema is rebuilt from only its "properties" and "required" entries. A schema
        // lacking either gives an empty map or list rather than an error, and no other top-level
        // schema key is carried over.
        for (tool in tools) {
            params.addTool(
                Tool.builder()
                    .name(tool.name)
                    .description(tool.description)
                    .inputSchema(
                        Tool.InputSchema.builder()
                            .properties(
                                Tool.InputSchema.Properties.builder().putAllAdditionalProperties(
                                    (tool.inputSchema["properties"] as? JsonObject).orEmpty()
                                        .mapValues { (_, v) -> JsonValue.from(jsonElementToJava(v)) },
                                ).build(),
                            )
                            .required((tool.inputSchema["required"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content })
                            .build(),
                    ).build(),
            )
        }
        // tool_use blocks by their index: id, name and the input JSON collected from its deltas.
        val calls = sortedMapOf<Long, Triple<String, String, StringBuilder>>()
        // Input tokens arrive only in message_start and output tokens only in message_delta, so
        // the input count is held until a delta builds the TokenUsage.
        var inputTokens = 0
        var usage: TokenUsage? = null
        try {
            // use closes the SDK stream even when an exception or cancellation leaves the loop
            // early.
            client(apiKey).messages().createStreaming(params.build()).use { stream ->
                for (event in stream.stream().iterator()) {
                    when {
                        // asKnown is empty when usage was absent or not parseable, which leaves
                        // the input count at 0.
                        event.isMessageStart() ->
                            inputTokens = event.asMessageStart().message()._usage().asKnown().map { it.inputTokens().toInt() }.orElse(0)
                        event.isContentBlockStart() -> {
                            val start = event.asContentBlockStart()
                            // Only tool_use blocks get an entry; text blocks contribute only
                            // through their deltas.
                            start.contentBlock().toolUse().ifPresent { calls[start.index()] = Triple(it.id(), it.name(), StringBuilder()) }
                        }
                        event.isContentBlockDelta() -> {
                            val delta = event.asContentBlockDelta()
                            val text = delta.delta().text().map { it.text() }.orElse("")
                            if (text.isNotEmpty()) emit(ChatChunk(text = text))
                            // Fragments such as {"path": and "a.txt"} concatenate into the full
                            // input JSON. A partial-JSON delta for an index with no tool_use entry
                            // finds nothing and is dropped.
                            delta.delta().inputJson().ifPresent { calls[delta.index()]?.third?.append(it.partialJson()) }
                        }
                        // Each message_delta replaces usage, so the count from the last one wins.
                        event.isMessageDelta() ->
                            usage = TokenUsage(inputTokens, event.asMessageDelta().usage().outputTokens().toInt())
                    }
                }
            }
        } catch (e: UnauthorizedException) {
            throw ProviderError.AuthError(e.message ?: "Unauthorized")
        } catch (e: RateLimitException) {
            throw ProviderError.RateLimitError()
        } catch (e: AnthropicServiceException) {
            throw ProviderError.BadResponse(e.statusCode(), e.message ?: "")
        } catch (e: AnthropicIoException) {
            throw ProviderError.NetworkError(e.message ?: "Network error")
        }
        // Tool calls go out only after the stream ends, in ascending block index because calls is
        // sorted. Usage rides on the first call only, so blocks at indexes 1 and 2 give two
        // chunks, with usage on the index-1 chunk.
        calls.values.forEachIndexed { i, (id, name, input) ->
            emit(ChatChunk(toolCall = toolCallFrom(id, name, input.toString()), usage = usage.takeIf { i == 0 }))
        }
        // With no tool calls, usage gets a chunk of its own. If no message_delta arrived, nothing
        // more is emitted.
        if (calls.isEmpty() && usage != null) emit(ChatChunk(usage = usage))
    }.flowOn(Dispatchers.IO)

    private companion object {
        const val MAX_TOKENS = 8192L
    }
}
