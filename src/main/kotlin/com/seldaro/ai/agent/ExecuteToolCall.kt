package com.seldaro.ai.agent

import kotlin.jvm.internal.Ref

/** Runs the approved tool call on the active registry. */
private suspend fun executeToolCall(
    activeRegistry: Ref.ObjectRef<ToolRegistry>,
    outcome: ApprovalOutcome
): String {
    val toolName = outcome.call.function.name
    val args     = outcome.call.function.arguments
    // The registry is read at call time, so a swapped registry takes effect.
    return activeRegistry.element.execute(toolName, args)
}
