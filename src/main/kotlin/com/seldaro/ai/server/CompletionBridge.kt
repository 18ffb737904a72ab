/*
 * Collects the loop's processing flag and passes each value to a collector that emits completion
 * events for the task.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentLoop
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun completionBridge(loop: AgentLoop, events: MutableSharedFlow<AgentEvent>, taskId: String) {
    loop.isProcessing.collect(CompletionBridgeCollector(loop, events, taskId))
}
