package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentLoop
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Forwards the newest message of each [AgentLoop] message list as an
 * [AgentEvent.Message] onto the run's event flow.
 */
internal suspend fun streamBridge(loop: AgentLoop, events: MutableSharedFlow<AgentEvent>) {
    // Each emission is a whole list, so only its last element is forwarded; an empty list emits
    // nothing.
    loop.messages.collect { messages ->
        val last = messages.lastOrNull() ?: return@collect
        events.emit(
            AgentEvent.Message(
                last.role.name.lowercase(),
                last.content,
                last.toolName,
            ),
        )
    }
}
