/*
 * Turns a message list into one labelled plain-text transcript, cutting each tool result to 500
 * characters, then asks the currently selected provider to summarize it under a fixed instruction.
 * It collects the streamed reply, trims it and returns it, or null when no provider is set or the
 * reply is blank.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatMessage

/** Summarizes older turns of a conversation with the current provider, so the agent loop can shorten its history. */
class ConversationSummarizer(
    private val providerRegistry: AIProviderRegistry,
) {
    /** A short summary of [messages] written by [model], or null without a provider or on an empty answer. */
    suspend fun summarize(messages: List<ChatMessage>, model: String): String? {
        val provider = providerRegistry.currentProvider.value ?: return null
        val transcript = messages.joinToString("\n") { m ->
            when (m) {
                is ChatMessage.User -> "User: ${m.content}"
                is ChatMessage.Assistant -> "Assistant: ${m.content}"
                is ChatMessage.Tool -> "Tool ${m.toolName.orEmpty()}: ${m.content.take(TOOL_RESULT_CHARS)}"
                is ChatMessage.System -> "Note: ${m.content}"
            }
        }
        val prompt = listOf(
            ChatMessage.System(INSTRUCTION),
            ChatMessage.User(transcript),
        )
        val out = StringBuilder()
        provider.chat(model, prompt).collect { out.append(it.text) }
        // A reply made only of whitespace trims to empty and becomes null, so callers treat it the
        // same as having no provider.
        return out.toString().trim().ifEmpty { null }
    }

    private companion object {
        /**
         * Only the first 500 characters of each tool result reach the transcript; user, assistant
         * and system text is kept whole.
         */
        const val TOOL_RESULT_CHARS = 500
        const val INSTRUCTION = "Summarize this conversation so far in a few short paragraphs. Keep decisions, " +
            "file paths, open tasks and facts the user stated; leave out greetings and repetition."
    }
}
