/*
 * Describes one agent as a serializable record: identity and version, prompt, tool scope,
 * verification, model preferences, category and where it was installed from.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, so only id, displayName and systemPrompt must
 * be present.
 */
@Serializable
data class AgentDefinition(
    val id: String,
    val version: String = "0.1.0",
    val displayName: String,
    val description: String = "",
    val systemPrompt: String,
    val toolScope: ToolScope = ToolScope(),
    val verification: VerificationRecipe = VerificationRecipe(),
    val modelPreferences: ModelPreferences = ModelPreferences(),
    val category: String = "engineering",
    val isBuiltin: Boolean = false,
    val installedFrom: String? = null,
)
