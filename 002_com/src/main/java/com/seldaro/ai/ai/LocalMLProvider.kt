package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject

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
        val args = (t.parameters["properties"] as? JsonObject)?.keys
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
