/*
 * Lets code that expects a SubAgentStepExecutor run steps through a SubAgentRunner: the prompt and
 * limits go to the runner, and its outcome comes back as a StepExecution.
 */
package com.seldaro.ai.di

import com.seldaro.ai.agent.StepExecution
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.SubAgentStep
import com.seldaro.ai.agent.SubAgentStepExecutor
import com.seldaro.ai.agent.ToolRegistry

/** Adapter from [SubAgentRunner] to [SubAgentStepExecutor]. */
internal class RunnerStepExecutor(private val runner: SubAgentRunner) : SubAgentStepExecutor {
    /**
     * Keeps no state between calls, so each result depends only on the arguments and the wrapped
     * runner.
     */
    override suspend fun execute(
        step: SubAgentStep,
        prompt: String,
        registry: ToolRegistry,
        maxToolCalls: Int,
        maxTokens: Int,
        parentModel: String?,
    ): StepExecution {
        // The tool-call limit, token limit and parent model reach the runner unchanged, and any
        // exception from runStep passes straight to the caller.
        val outcome = runner.runStep(prompt, registry, maxToolCalls, maxTokens, parentModel)
        // Each outcome field is copied across; only finalText is renamed, to summary.
        return StepExecution(
            summary = outcome.finalText,
            ok = outcome.ok,
            toolCallCount = outcome.toolCallCount,
            tokensEstimate = outcome.tokensEstimate,
            transcript = outcome.transcript,
        )
    }
}
