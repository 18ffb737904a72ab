package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * The fields of an agent transcript event that are persisted.
 *
 * Contains ONLY: role, toolName, and top-level arg keys.
 */
@Serializable
public data class TranscriptEvent(
    val role: String,
    val toolName: String? = null,
    val argKeys: List<String> = emptyList(),
) {
    /**
     * Accepted values for role; role is a plain String, so other values are not rejected.
     */
    public companion object {
        public const val ROLE_USER: String = "user"
        public const val ROLE_ASSISTANT: String = "assistant"
        public const val ROLE_TOOL: String = "tool"
    }
}
