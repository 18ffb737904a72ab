/*
 * Turns the loop's processing flag into task events. Whenever the flag reads false and the loop
 * holds messages, it emits any current error and then a completion.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentLoop
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CompletionBridgeCollector(
    private val loop: AgentLoop,
    private val events: MutableSharedFlow<AgentEvent>,
    private val taskId: String
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value while the loop has no messages emits nothing.
        if (!value && loop.messageCount > 0) {
            val err = loop.error.value
            err?.let { events.emit(AgentEvent.Error(it)) }
            // Completion is emitted even after an error event.
            events.emit(AgentEvent.Completed(taskId))
        }
    }
}
