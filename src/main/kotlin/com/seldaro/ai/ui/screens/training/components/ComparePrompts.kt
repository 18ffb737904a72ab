package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.PromptMessage

/**
 * Compare prompts typed one per paragraph (blank-line separated). Lines
 * stay WITHIN a prompt so a multi-line question survives. At most eight
 * prompts are kept.
 */
object ComparePrompts {
    /**
     * CRLF is normalised first so Windows line breaks still split paragraphs, and a separator line
     * may hold only whitespace: "a\n  \nb" gives two prompts.
     */
    fun parse(text: String): List<List<PromptMessage>> =
        text.replace("\r\n", "\n").split(Regex("\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }.take(8).map { listOf(PromptMessage("user", it)) }

    fun error(text: String): String? = when {
        parse(text).isEmpty() -> "Enter at least one prompt."
        text.split(Regex("\n\\s*\n")).count { it.isNotBlank() } > 8 ->
            "At most 8 prompts per compare; the rest would be dropped."
        else -> null
    }
}
