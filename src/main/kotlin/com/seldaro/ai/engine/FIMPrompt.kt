/*
 * Immutable holder for an assembled prompt and its parts; isSingleLine is false unless the caller
 * passes it.
 */
package com.seldaro.ai.engine

data class FIMPrompt(
    val prefix: String,
    val suffix: String,
    val contextHeader: String,
    val fullPrompt: String,
    val estimatedTokens: Int,
    val isSingleLine: Boolean = false,
)
