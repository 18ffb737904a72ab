package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/** One chat message. */
@Serializable
public data class PromptMessage(public val role: String, public val content: String)
