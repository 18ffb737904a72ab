/*
 * Turns a chat history into one ChatML-tagged prompt string that ends in an open assistant turn,
 * and supplies stop strings for some model families. Tool calling is handled in the prompt text
 * itself. Tool definitions are added as a JSON listing to a system message. The model's reply is
 * then scanned for tagged JSON blocks, which become tool-call records.
 */
package com.seldaro.ai.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private const val TAG = "SeldaroLocalLlmProvider"
private const val PROVIDER_ID = "seldaro-local"

// ---------------------------------------------------------------------------
// ChatML prompt renderer
// ---------------------------------------------------------------------------

fun renderChatPrompt(family: String, messages: List<ChatMessage>): String {
    val sb = StringBuilder()
    for (msg in messages) {
        when (msg) {
            is ChatMessage.System    -> sb.append("<|im_start|>system\n${msg.content}<|im_end|>\n")
            is ChatMessage.User      -> sb.append("<|im_start|>user\n${msg.content}<|im_end|>\n")
            is ChatMessage.Assistant -> sb.append("<|im_start|>assistant\n${msg.content}<|im_end|>\n")
            is ChatMessage.Tool      ->
                sb.append("<|im_start|>system\n[tool ${msg.toolName ?: ""}]\n${msg.content}<|im_end|>\n")
        }
    }
    // The open assistant header has no end tag, so the model continues from there as the assistant
    // until it emits an end tag.
    sb.append("<|im_start|>assistant\n")
    return sb.toString()
}

/**
 * Only these two families get stop strings; any other family gets an empty list.
 */
fun stopSequencesFor(family: String): List<String> = when (family) {
    "qwen2.5-coder", "smollm2" -> listOf("<|im_end|>", "<|im_start|>")
    else                        -> emptyList()
}

// ---------------------------------------------------------------------------
// Tool calling
// ---------------------------------------------------------------------------

fun injectToolsIntoSystemMessage(
    messages: List<ChatMessage>,
    tools: List<ToolDefinition>,
): List<ChatMessage> {
    // Each tool becomes one compact JSON object on its own line, so two tools give two lines
    // inside the tools tags.
    val toolsJson = tools.joinToString("\n") { tool ->
        buildJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", tool.parameters)
            }
        }.toString()
    }

    val toolsBlock = buildString {
        appendLine("\n\n# Tools\n")
        appendLine("You may call one or more functions to assist with the user query.\n")
        appendLine("Function signatures, in <tools></tools> XML tags:")
        appendLine("<tools>")
        append(toolsJson)
        appendLine("\n</tools>\n")
        appendLine("For each function call, return a JSON object inside <tool_call></tool_call> tags:")
        append("<tool_call>\n{\"name\": \"function_name\", \"arguments\": {...}}\n</tool_call>")
    }

    // The first system message is found and then matched by identity (===), so only it is
    // extended, even if a later message has the same content.
    val existing = messages.firstOrNull { it is ChatMessage.System }
    return if (existing != null) {
        messages.map {
            if (it === existing) ChatMessage.System((existing as ChatMessage.System).content + toolsBlock) else it
        }
    } else {
        listOf(ChatMessage.System("You are a helpful AI assistant.$toolsBlock")) + messages
    }
}

fun parseToolCalls(text: String): List<ToolCallData> {
    val results = mutableListOf<ToolCallData>()
    // The lazy match captures each tagged pair separately, even across line breaks.
    val tagRx = Regex("""<tool_call>([\s\S]*?)</tool_call>""", RegexOption.IGNORE_CASE)

    tagRx.findAll(text).forEach { tagMatch ->
        val raw = tagMatch.groupValues[1].trim()
            .removePrefix("```json").removePrefix("```").removeSuffix("```").trim()

        if (!raw.startsWith("{")) return@forEach
        // A block that fails to parse is skipped, so the other calls are still returned.
        val obj = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return@forEach
        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@forEach
        // Missing or non-object arguments become an empty object, and the call id is left null.
        val args = obj["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        results += ToolCallData(null, FunctionCallData(name, args))
    }
    return results
}
