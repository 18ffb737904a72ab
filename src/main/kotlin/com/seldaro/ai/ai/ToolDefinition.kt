package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject

/**
 * inputSchema must be a JSON object, never an array or primitive.
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
