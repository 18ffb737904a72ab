package com.seldaro.ai.ai

/**
 * Only id, name and provider are required; other fields have defaults.
 */
data class AIModel(
    val id: String,
    val name: String,
    val provider: String,
    val contextWindow: Int? = null,
    val displayName: String? = null,
    val supportsTools: Boolean = false,
    val capabilities: ModelCapabilities? = null
)
