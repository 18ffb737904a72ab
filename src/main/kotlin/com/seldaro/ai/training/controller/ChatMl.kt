package com.seldaro.ai.training.controller

import com.seldaro.ai.training.PromptMessage

/**
 * ChatML prompt rendering. Special markers (`<|im_start|>`/`<|im_end|>`) are
 * emitted as plain text.
 */
internal object ChatMl {
    const val START = "<|im_start|>"
    const val END = "<|im_end|>"

    /** Rendered prompt ending with an open assistant turn (the completion point). */
    fun render(messages: List<PromptMessage>): String = buildString {
        for (message in messages) {
            append(START).append(message.role).append('\n')
            append(message.content).append(END).append('\n')
        }
        // Left open with no END marker, so the model continues as the assistant.
        append(START).append("assistant\n")
    }
}
