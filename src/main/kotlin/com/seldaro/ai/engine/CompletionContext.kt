package com.seldaro.ai.engine

/** The editor state around the cursor that [CompletionPostProcessor] cleans a completion against. */
data class CompletionContext(
    val language: String,
    val currentLinePrefix: String,
    val currentLineSuffix: String,
    val nextLines: List<String>,
    val indentUnit: String,
    val isSingleLine: Boolean,
)
