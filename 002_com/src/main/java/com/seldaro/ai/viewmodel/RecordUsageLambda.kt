package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.UsageSource
import kotlin.jvm.internal.Ref

/**
 * Records a usage event for a turn. Classifies the turn as AGENT vs
 * CHAT depending on whether `_activeAgent` is non-null and takes the
 * input token count from `costTracker.lastInputTokens`.
 */
class RecordUsageLambda(private val viewModel: AgentViewModel, private val provider: AIProvider, private val model: Ref.ObjectRef<String>, private val outputTokens: Int) {
    suspend fun run() {
        // `model.element` and `lastInputTokens` are read when `run()` executes, not at
        // construction, so later reassignments of either are recorded. Widening the counts to Long
        // cannot overflow.
        viewModel.usageRecorder.record(
            source = if (viewModel._activeAgent.value != null) UsageSource.AGENT else UsageSource.CHAT,
            provider = provider.identifier,
            model = model.element,
            tokensIn = viewModel.costTracker.lastInputTokens.toLong(),
            tokensOut = outputTokens.toLong(),
        )
    }
}
