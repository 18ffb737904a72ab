package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Persisted entry for one hook: the [command] to run when [event] fires,
 * optionally inside [workingDir].
 */
@Serializable
data class HookConfig(
    val id: String,
    val event: HookEvent,
    val command: String,
    val workingDir: String? = null,
)
