/*
 * Waits for one processing cycle of the loop to start and finish, then persists the run's final
 * status.
 */
package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentLoop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

internal suspend fun recordRunCompletion(
    loop: AgentLoop,
    server: LocalApiServer,
    run: AgentRun
) {
    // Wait until processing has started and then finished again.
    loop.isProcessing
        .dropWhile { !it }
        .first { !it }
    // The error is read only after processing has stopped, and any non-null error marks the run
    // failed.
    val status = if (loop.error.value != null) "failed" else "completed"
    server.persistRunCompletion(run, status)
}
