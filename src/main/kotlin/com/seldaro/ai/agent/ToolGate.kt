package com.seldaro.ai.agent

/**
 * The permission gate's decision for a call.
 */
sealed class ToolGate {
    /** Allow the call immediately. */
    data object Allow : ToolGate()

    /** Show a permission request for the call. */
    data class PromptAlways(val prompt: Prompt) : ToolGate()

    /** Prompt, offering a grant for the given scope. */
    data class PromptOnceRemember(val prompt: Prompt, val scope: GrantScope) : ToolGate()

    /** Deny the call outright, with a reason. */
    data class Deny(val reason: String) : ToolGate()

    /**
     * What the permission request shows the user: the tool, its provider, the capabilities it
     * would exercise, and a summary of its effect.
     */
    data class Prompt(
        val toolName: String,
        val toolDisplayName: String,
        val providerDisplayName: String,
        val capabilities: Set<Capability>,
        val effectSummary: String,
        /** Network destination, if any. */
        val destination: String? = null,
    )
}
