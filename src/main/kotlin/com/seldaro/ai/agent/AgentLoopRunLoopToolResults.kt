package com.seldaro.ai.agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs the approved calls in parallel, each with its own [VerifyCollector], and waits for all results.
 */
internal suspend fun AgentLoop.runToolCalls(
    approvedCalls: List<ApprovalOutcome>,
    activeRegistry: ToolRegistry,
): List<ToolExecution> = coroutineScope {
  approvedCalls.map { outcome ->
    val verify = VerifyCollector()
    // Each collector rides in its call's coroutine context, so summaries never mix; awaitAll
    // returns results in input order.
    async(Dispatchers.Default + verify) { executeApprovedCall(outcome, verify, activeRegistry) }
  }.awaitAll()
}
