package com.seldaro.ai.agent

/**
 * Drives one workflow step and returns its [StepExecution].
 */
interface SubAgentStepExecutor {
    /**
     * Receives the built prompt and per-step limits; parentModel may be null.
     */
    suspend fun execute(
        step: SubAgentStep,
        prompt: String,
        registry: ToolRegistry,
        maxToolCalls: Int,
        maxTokens: Int,
        parentModel: String?,
    ): StepExecution
}
