package com.seldaro.ai.ai

import com.seldaro.ai.engine.EngineClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Chat with a model served by the local engine ([EngineClient]). Needs no API key. The engine takes
 * plain text, so tools are described in the system prompt ([injectLocalToolInstructions]) and a
 * reply line holding `{"name": …, "arguments": {…}}` for an offered tool becomes a tool call,
 * emitted after the streamed text.
 */
class LocalMLProvider(
    private val engineClient: EngineClient,
) : AIProvider {
    override val name: String = "Local ML"
    override val identifier: String = "local-ml"
    override val requiresApiKey: Boolean = false

    override suspend fun isAvailable(): Boolean = engineClient.isAvailable()

    override suspend fun listModels(): List<AIModel> = engineClient.listModels().available.map { info ->
        AIModel(id = info.id, name = info.name, provider = identifier, supportsTools = true)
    }

    override suspend fun validateApiKey(apiKey: String): ValidationResult = ValidationResult.Success

    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> = flow {
        val prompt = buildString {
            for (m in injectLocalToolInstructions(messages, tools)) {
                val text = when (m) {
                    is ChatMessage.System -> m.content
                    is ChatMessage.User -> m.content
                    is ChatMessage.Assistant -> m.content
                    is ChatMessage.Tool -> m.content
                }
                append(m.role).append(": ").append(text).append("\n\n")
            }
            append("assistant: ")
        }
        val reply = StringBuilder()
        engineClient.predict(model, prompt).collect { token ->
            reply.append(token.text)
            if (token.text.isNotEmpty()) emit(ChatChunk(text = token.text))
        }
        for (call in parseLocalToolCalls(reply.toString(), tools)) emit(ChatChunk(toolCall = call))
    }
}

/** The reply lines that are a JSON object naming one of [tools], as tool calls. */
internal fun parseLocalToolCalls(reply: String, tools: List<ToolDefinition>): List<ToolCallData> =
    reply.lines().map { it.trim() }.filter { it.startsWith("{") && it.endsWith("}") }.mapNotNull { line ->
        val obj = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return@mapNotNull null
        val name = runCatching { obj["name"]?.jsonPrimitive?.content }.getOrNull()
        if (name == null || tools.none { it.name == name }) return@mapNotNull null
        ToolCallData(function = FunctionCallData(name, obj["arguments"] as? JsonObject ?: JsonObject(emptyMap())))
    }

/**
 * Describes a text-based tool-calling protocol and the available tools in the
 * system prompt: appended to the first system message, or prepended as a new
 * system message when there is none.
 */
internal fun injectLocalToolInstructions(
    messages: List<ChatMessage>,
    tools: List<ToolDefinition>,
): List<ChatMessage> {
    // With no tools, the messages are returned unchanged and no instructions are added.
    if (tools.isEmpty()) return messages
    // A tool named read_file whose properties contain path becomes "- read_file: <description>
    // (arguments: path)". Tools without properties get no argument list.
    val catalog = tools.joinToString("\n") { t ->
        val args = (t.inputSchema["properties"] as? JsonObject)?.keys
            ?.joinToString(", ")?.takeIf { it.isNotBlank() } ?: ""
        "- ${t.name}: ${t.description}" + if (args.isNotBlank()) " (arguments: $args)" else ""
    }
    val instructions = buildString {
        append("You can call tools to read and search THIS project's indexed code. ")
        append("To call a tool, output ONLY a single JSON object on its own line, nothing else:\n")
        append("{\"name\": \"<tool>\", \"arguments\": { ... }}\n")
        append("Example — to read a file, output exactly:\n")
        append("{\"name\": \"read_file\", \"arguments\": {\"path\": \"src/main/App.kt\"}}\n")
        append("Do NOT wrap it in markdown fences or add prose around it. ")
        append("Then stop — you will receive the tool's result and can continue. ")
        append("Use search_code / list_files to find files and get_file / read_file to read them. ")
        append("NEVER ask the user for a file path or to paste code — you can read every file here.\n\n")
        append("Available tools:\n")
        append(catalog)
    }
    // Only the first system message gets the instructions. Any later system messages pass through
    // unchanged.
    val sysIdx = messages.indexOfFirst { it is ChatMessage.System }
    return if (sysIdx >= 0) {
        messages.mapIndexed { i, m ->
            if (i == sysIdx && m is ChatMessage.System) {
                ChatMessage.System(m.content + "\n\n" + instructions)
            } else {
                m
            }
        }
    } else {
        // Without a system message, the instructions become the first message.
        listOf<ChatMessage>(ChatMessage.System(instructions)) + messages
    }
}
