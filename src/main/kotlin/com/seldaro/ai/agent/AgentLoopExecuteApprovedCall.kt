/*
 * Turns one approved tool call into a ToolExecution, converting timeouts and failures into error
 * text while letting other cancellation propagate.
 */
package com.seldaro.ai.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs one approved call under the tool timeout; timeouts and failures become error results,
 * other cancellations are rethrown.
 */
internal suspend fun AgentLoop.executeApprovedCall(
    outcome: ApprovalOutcome,
    verify: VerifyCollector,
    activeRegistry: ToolRegistry,
): ToolExecution =
  try {
    // The registry output passes through truncateToolResult before being stored.
    val result = withTimeout(toolTimeoutMs) { activeRegistry.execute(outcome.call.function.name, outcome.call.function.arguments) }
    ToolExecution(outcome.index, outcome.call, result.truncateToolResult(), verify.summary)
  } catch (e: TimeoutCancellationException) {
    // This catch must precede the CancellationException one, because a timeout is itself a
    // CancellationException subclass.
    ToolExecution(
        outcome.index,
        outcome.call,
        "Error: tool '${outcome.call.function.name}' timed out after ${toolTimeoutMs}ms",
        null,
    )
  } catch (e: CancellationException) {
    // Rethrowing keeps parent cancellation working instead of turning it into a result.
    throw e
  } catch (e: Exception) {
    // On timeout or failure the verify summary is replaced by null.
    ToolExecution(outcome.index, outcome.call, "Error: ${e.message}", null)
  }
