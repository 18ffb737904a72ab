/*
 * Holds chat, code and tool-use flags plus a context window size, none with defaults.
 */
package com.seldaro.ai.ai

data class ModelCatalogCapabilities(
    val chat: Boolean,
    val code: Boolean,
    val toolUse: Boolean,
    val contextWindowTokens: Int,
)
