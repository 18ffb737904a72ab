package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.AgentMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards live messages into `_messages` only when the session
 * store says live updates should be forwarded.
 */
class LiveMessagesCollector(private val viewModel: AgentViewModel) : FlowCollector<List<AgentMessage>> {
    override suspend fun emit(value: List<AgentMessage>) {
        // When forwarding is off, the emitted list is dropped rather than queued, and `_messages`
        // keeps its previous value.
        if (viewModel.sessionStore.shouldForwardLive()) {
            viewModel._messages.value = value
        }
    }
}
