package com.seldaro.ai.mcp.outbound

/** One argument of a remote prompt. */
data class RemotePromptArgument(
    val name: String,
    val description: String,
    val required: Boolean,
)
