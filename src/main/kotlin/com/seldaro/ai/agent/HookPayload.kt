/*
 * Holds one hook event plus optional tool, message and session details for kotlinx serialization.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Only event is required when decoding; the other fields default to null if absent.
 */
@Serializable
data class HookPayload(
    val event: HookEvent,
    val toolName: String? = null,
    val toolArguments: Map<String, String>? = null,
    val toolResult: String? = null,
    val userMessage: String? = null,
    val sessionId: String? = null
)
