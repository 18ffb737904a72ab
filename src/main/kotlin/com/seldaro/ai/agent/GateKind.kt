package com.seldaro.ai.agent

/**
 * The enforced behaviour of a gate.
 */
enum class GateKind {
    Allow,

    /**
     * Prompts once, and the answer is remembered for later calls.
     */
    PromptOnceRemember,

    /**
     * Prompts on every call, and no answer is remembered.
     */
    PromptAlways,

    Deny,
}
