/*
 * Forwards each non-null error string to the event flow as an error event and drops null values.
 */
package com.seldaro.ai.server

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ErrorBridgeCollector(
    private val events: MutableSharedFlow<AgentEvent>
) : FlowCollector<String?> {
    override suspend fun emit(err: String?) {
        err?.let { events.emit(AgentEvent.Error(it)) }
    }
}
