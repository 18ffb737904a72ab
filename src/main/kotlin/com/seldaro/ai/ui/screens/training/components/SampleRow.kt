package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.PromptMessage

/** One prompt and all of its sampled outputs, grouped for the read-only audit row. */
data class SampleRow(
    val promptId: String,
    val prompt: List<PromptMessage>?,
    val outputs: List<SampleOutput>,
) {
    /**
     * Without a user turn the last turn is used; a null or empty prompt gives the placeholder.
     */
    val promptText: String
        get() = prompt?.lastOrNull { it.role == "user" }?.content
            ?: prompt?.lastOrNull()?.content
            ?: "(prompt from the eval set)"
}
