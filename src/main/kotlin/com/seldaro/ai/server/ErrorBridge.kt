/*
 * Collects the loop's error flow and forwards each error as an event.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentLoop
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun errorBridge(loop: AgentLoop, events: MutableSharedFlow<AgentEvent>) {
    loop.error.collect(ErrorBridgeCollector(events))
}
