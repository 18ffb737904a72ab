/*
 * Turns chat messages and tool definitions into plain prompt text for models driven through
 * prompts, and turns generated text back into tool calls. Messages become either role/content
 * prompt messages or one ChatML-style string, tool signatures are written into the system text,
 * and <tool_call> blocks are parsed out of replies. Small helpers cover context size, servability
 * checks and failure text. Every function is pure and keeps no state.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.remote.RemoteModel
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
/**
 * Context size assumed when a model declares none or a non-positive one; e.g. contextTokens(null)
 * and contextTokens(0) both give 4096, while 10_000_000_000 is clamped to Int.MAX_VALUE.
 */
private const val FALLBACK_CONTEXT_TOKENS = 4096

/**
 * Context limit from a model's declared context length, clamped to Int;
 * falls back when the length is missing or not positive.
 */
internal fun contextTokens(ctxLen: Long?): Int =
    ctxLen?.takeIf { it > 0L }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: FALLBACK_CONTEXT_TOKENS

/**
 * True when a [RemoteModel] can serve chat: a non-blank id that is not an
 * "@" marker, an available (or unknown) status and a model or GGUF adapter
 * (or unknown) kind.
 */
internal fun RemoteModel.isChatServable(): Boolean =
    id.isNotBlank() &&
        !id.startsWith("@") &&
        (status == null || status == ModelStatus.AVAILABLE.wire) &&
        (kind == null || kind == ModelKind.MODEL.wire || kind == ModelKind.ADAPTER_GGUF.wire)

/**
 * Builds a one-line failure message from a label, a code, an optional detail and a remedy; e.g.
 * ("Load failed", "X", "timeout", null) gives "Load failed [X]: timeout." followed by the remedy
 * FailureCodes registers for X, if any. With a null or blank message the text is "Load failed
 * [X]." plus the remedy.
 */
fun classifiedText(what: String, code: String, message: String?, hint: String?): String = buildString {
    append(what).append(" [").append(code).append("]")
    // Because of the trim, a message of only whitespace counts as no detail.
    val detail = message?.trim().orEmpty()
    if (detail.isNotEmpty()) {
        append(": ").append(detail)
        // Adds a period unless the detail already ends in '.', '!' or '?', e.g. "Load failed [X]:
        // timeout."
        if (!".!?".contains(detail.last())) {
            append('.')
        }
    } else {
        append('.')
    }
    // An explicit hint wins over the registered remedy for the code.
    val remedy = (hint ?: FailureCodes.ALL[code]?.remedy)?.trim()
    // The remedy is left out when it repeats the detail text exactly.
    if (!remedy.isNullOrEmpty() && remedy != detail) {
        append(' ').append(remedy)
    }
}

/**
 * Maps chat messages onto prompt messages: non-blank system prompts are
 * combined into one leading `system` turn, and `tool(...)` results join the
 * user turn as `<tool_response>` blocks. Consecutive same-role turns are
 * joined.
 */
fun remotePromptMessages(messages: List<ChatMessage>): List<PromptMessage> {
    // Non-blank system texts are joined with blank lines, wherever they sit in the list.
    val system = messages.filterIsInstance<ChatMessage.System>().map { it.content }
        .filter { it.isNotBlank() }.joinToString("\n\n")
    val turns = ArrayList<PromptMessage>()
    for (message in messages) {
        // System messages yield no turn here because they were gathered above.
        val turn = when (message) {
            is ChatMessage.System -> null
            is ChatMessage.User -> PromptMessage("user", message.content)
            is ChatMessage.Assistant -> PromptMessage("assistant", assistantText(message))
            is ChatMessage.Tool -> PromptMessage("user", "<tool_response>\n" + message.content + "\n</tool_response>")
        } ?: continue
        val last = turns.lastOrNull()
        // Tool results are sent as user turns, so a tool response right after a user message is
        // merged into that turn rather than repeating the role.
        if (last != null && last.role == turn.role) {
            // Two assistant messages in a row also merge, their texts separated by a blank line.
            turns[turns.lastIndex] = last.copy(content = joinTurns(last.content, turn.content))
            continue
        }
        turns += turn
    }
    return (if (system.isEmpty()) {
        turns
    } else {
        // System text is gathered from anywhere in the list but is always placed first.
        listOf(PromptMessage("system", system)) + turns
    })
}

/** Assistant content with its tool calls rendered as `<tool_call>` blocks. */
private fun assistantText(message: ChatMessage.Assistant): String {
    val calls = message.toolCalls ?: emptyList()
    if (calls.isEmpty()) {
        return message.content
    }
    // Each call becomes its name and arguments JSON between tags, e.g. <tool_call>, newline,
    // {"name":"search","arguments":{...}}, newline, </tool_call>. Blocks are joined by newlines,
    // and call ids are dropped.
    val rendered = calls.joinToString("\n") { call ->
        val body = buildJsonObject {
            put("name", call.function.name)
            put("arguments", call.function.arguments)
        }
        "<tool_call>\n" + body + "\n</tool_call>"
    }
    // Blank content is dropped so the text starts directly with the tool-call blocks.
    return if (message.content.isBlank()) rendered else joinTurns(message.content, rendered)
}

/**
 * Joins two texts with a blank line, leaving out the separator when either side is empty; e.g.
 * joinTurns("", "b") is "b".
 */
private fun joinTurns(first: String, second: String): String =
    if (first.isEmpty()) second else if (second.isEmpty()) first else first + "\n\n" + second

/**
 * Renders all messages as one prompt string, each wrapped in <|im_start|>role and <|im_end|>
 * markers.
 */
fun renderChatPrompt(family: String, messages: List<ChatMessage>): String = buildString {
    for (msg in messages) {
        when (msg) {
            is ChatMessage.System -> append("<|im_start|>system\n").append(msg.content).append("<|im_end|>\n")
            is ChatMessage.User -> append("<|im_start|>user\n").append(msg.content).append("<|im_end|>\n")
            is ChatMessage.Assistant -> append("<|im_start|>assistant\n").append(msg.content).append("<|im_end|>\n")
            is ChatMessage.Tool -> {
                val toolName = msg.toolName ?: ""
                // Tool results appear as system turns headed [tool name], e.g. [tool search]; a
                // missing name gives "[tool ]".
                append("<|im_start|>system\n[tool " + toolName + "]\n").append(msg.content).append("<|im_end|>\n")
            }
        }
    }
    // The trailing open assistant header asks the model to write the next reply.
    append("<|im_start|>assistant\n")
}

/**
 * Only these two families get the end and start markers as stop strings; any other family gets
 * none.
 */
fun stopSequencesFor(family: String): List<String> = when (family) {
    "qwen2.5-coder", "smollm2" -> listOf("<|im_end|>", "<|im_start|>")
    else -> emptyList()
}

/**
 * Appends the tool signatures to the first system message, or prepends a
 * default system message carrying them.
 */
fun injectToolsIntoSystemMessage(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> {
    // One JSON object per line inside <tools>, in the same function shape the daemon chat request
    // uses.
    val toolsJson = tools.joinToString("\n") { tool ->
        buildJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", tool.inputSchema)
            }
        }.toString()
    }
    val toolsBlock = buildString {
        append("\n\n# Tools\n\n")
        append("You may call one or more functions to assist with the user query.\n\n")
        append("Function signatures, in <tools></tools> XML tags:\n")
        append("<tools>\n")
        append(toolsJson)
        append("\n</tools>\n\n")
        append("For each function call, return a JSON object inside ")
        append("<tool_call></tool_call> tags:\n")
        append("<tool_call>\n{\"name\": \"function_name\", \"arguments\": {...}}\n</tool_call>")
    }
    // Only the first system message receives the block, and later ones stay unchanged. The match
    // is by identity (===), so an equal but distinct system message is not altered.
    val existingSystem = messages.firstOrNull { it is ChatMessage.System }
    return if (existingSystem != null) {
        messages.map { msg ->
            if (msg === existingSystem) {
                ChatMessage.System((existingSystem as ChatMessage.System).content + toolsBlock)
            } else {
                msg
            }
        }
    } else {
        // With no system message, a default one is prepended, so the tools are always described
        // before the conversation.
        listOf(ChatMessage.System("You are a helpful AI assistant." + toolsBlock)) + messages
    }
}

/** Extracts the JSON tool calls wrapped in `<tool_call>` tags; malformed ones are skipped. */
fun parseToolCalls(text: String): List<ToolCallData> {
    val out = ArrayList<ToolCallData>()
    // The lazy `*?` with `[\s\S]` matches across newlines and stops at the nearest closing tag, so
    // several calls in one reply come out as separate matches, in order.
    val tagRx = Regex("<tool_call>([\\s\\S]*?)</tool_call>", RegexOption.IGNORE_CASE)
    for (tagMatch in tagRx.findAll(text)) {
        // Code fences are stripped, so ```json {...} ``` inside the tags still parses.
        val raw = tagMatch.groupValues[1].trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        if (!raw.startsWith("{")) continue
        val parsed = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: continue
        val name = parsed["name"]?.jsonPrimitive?.contentOrNull ?: continue
        // Arguments that are missing or not a JSON object become an empty object, so a call with a
        // usable name is still returned.
        val arguments = parsed["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // Parsed calls get a null id, unlike the generated ids of streamed calls.
        out += ToolCallData(null, FunctionCallData(name, arguments))
    }
    return out
}
