/*
 * Serializable description of one named prompt argument, optional unless required is set.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class PromptArgument(
    val name: String,
    val description: String,
    val required: Boolean = false
)
