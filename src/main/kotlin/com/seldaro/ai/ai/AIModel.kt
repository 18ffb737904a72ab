package com.seldaro.ai.ai

/**
 * Only id is required; name defaults to the id, other fields have defaults.
 */
data class AIModel(
    val id: String,
    val name: String = id,
    val provider: String = "",
    val contextWindow: Int? = null,
    val displayName: String? = null,
    val supportsTools: Boolean = false,
    val capabilities: ModelCapabilities? = null,
)
