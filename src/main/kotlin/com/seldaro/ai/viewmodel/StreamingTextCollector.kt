package com.seldaro.ai.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the cost tracker's streaming estimate each time a
 * non-empty streaming text value is emitted.
 */
class StreamingTextCollector(private val viewModel: AgentViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The model is read on each emission, so changing the selection mid-stream prices later
        // updates differently.
        if (value.isNotEmpty()) {
            viewModel.costTracker.updateStreaming(value, viewModel.selectedModel.value)
        }
    }
}
