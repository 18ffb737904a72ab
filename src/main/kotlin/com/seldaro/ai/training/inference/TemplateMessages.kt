package com.seldaro.ai.training.inference

import com.seldaro.ai.ai.ChatMessage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Canonical, model-agnostic conversation shape: one optional system prompt plus alternating
 * `user`/`assistant` turns.
 *
 * **System merging.** Every non-blank `system` message is concatenated into a single leading one, or,
 * when requested, the prompt is folded into the first user turn instead.
 *
 * **Tool results ride as user turns.** A `tool` message becomes a `user` turn wrapped in
 * `<tool_response>…</tool_response>`.
 *
 * **Alternation.** Consecutive same-role turns are merged with a blank-line separator rather than
 * rejected.
 */
object TemplateMessages {

    const val SYSTEM = "system"
    const val USER = "user"
    const val ASSISTANT = "assistant"

    /**
     * Normalizes [messages] into a list without consecutive same-role turns, optionally folding the system
     * prompt into the first user turn instead of emitting a leading `system` message.
     */
    fun from(messages: List<ChatMessage>, foldSystem: Boolean = false): List<TemplateMessage> {
        // Collected in a separate pass so system messages anywhere in the list, not only at the
        // start, end up in one prompt. Blank ones are skipped and add no separator.
        val system = buildString {
            for (message in messages) {
                if (message is ChatMessage.System && message.content.isNotBlank()) {
                    if (isNotEmpty()) append("\n\n")
                    append(message.content)
                }
            }
        }

        val turns = mutableListOf<TemplateMessage>()
        for (message in messages) {
            val turn = when (message) {
                is ChatMessage.System -> continue

                is ChatMessage.User -> TemplateMessage(USER, message.content)

                is ChatMessage.Assistant -> TemplateMessage(ASSISTANT, assistantText(message))

                // Tool results are sent back as user turns.
                is ChatMessage.Tool -> TemplateMessage(
                    USER,
                    "<tool_response>\n${message.content}\n</tool_response>",
                )
            }

            // Merging keeps roles alternating. Since tool results become user turns, a tool result
            // after a user message, or several tool results in a row, collapse into one user turn.
            val last = turns.lastOrNull()
            if (last != null && last.role == turn.role) {
                turns[turns.lastIndex] = last.copy(content = joinTurns(last.content, turn.content))
            } else {
                turns.add(turn)
            }
        }

        // Only non-blank contents are appended, so an empty string means there is no system prompt
        // at all.
        if (system.isEmpty()) return turns

        if (!foldSystem) {
            return listOf(TemplateMessage(SYSTEM, system)) + turns
        }

        val firstUser = turns.indexOfFirst { it.role == USER }
        // No user turn means turns is empty or starts with an assistant turn, so prepending a user
        // turn keeps alternation.
        if (firstUser < 0) return listOf(TemplateMessage(USER, system)) + turns

        // The first user turn need not be at index 0. If the conversation opens with an assistant
        // turn, the prompt goes into the user turn after it.
        return turns.mapIndexed { index, turn ->
            if (index == firstUser) turn.copy(content = joinTurns(system, turn.content)) else turn
        }
    }

    /** Whether [messages] carries a non-blank system prompt. */
    fun hasSystem(messages: List<ChatMessage>): Boolean =
        messages.any { it is ChatMessage.System && it.content.isNotBlank() }

    /** JSON array of `{role, content}` objects, one per turn. */
    fun toJson(turns: List<TemplateMessage>): JsonArray = buildJsonArray {
        for (turn in turns) {
            add(buildJsonObject {
                put("role", turn.role)
                put("content", turn.content)
            })
        }
    }

    /**
     * Serializes an assistant turn: its text followed by each tool call rendered as a
     * `<tool_call>` block.
     */
    private fun assistantText(message: ChatMessage.Assistant): String {
        val calls = message.toolCalls.orEmpty()
        // Without tool calls the text is returned unchanged, even when blank.
        if (calls.isEmpty()) return message.content

        val rendered = calls.joinToString(separator = "\n") { call ->
            val fn = buildJsonObject {
                put("name", call.function.name)
                put("arguments", call.function.arguments)
            }
            "<tool_call>\n$fn\n</tool_call>"
        }
        // Blank text is dropped so the turn holds only the tool call blocks, not leading blank
        // lines.
        return if (message.content.isBlank()) rendered else joinTurns(message.content, rendered)
    }

    /** Joins two texts with a blank-line separator, skipping an empty side. */
    private fun joinTurns(first: String, second: String): String = when {
        // Only a truly empty side is skipped; whitespace-only text is still joined.
        first.isEmpty() -> second
        second.isEmpty() -> first
        else -> "$first\n\n$second"
    }
}
