package com.seldaro.ai.agent

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a validated [SubAgentPlan] as a DAG. Steps are independent by default and run
 * concurrently, **up to** [maxConcurrency] (default 2); a step may set
 * [SubAgentStep.dependsOn] to wait for prerequisite steps and read their summaries.
 */
class SubAgentOrchestrator(
    // Optional registry of saved agent personas. When a step names `agentId`, its definition is
    // resolved here. Null means every step that names an agent fails.
    private val agentRegistry: AgentRegistry?,
    private val executor: SubAgentStepExecutor,
    private val maxConcurrency: Int = DEFAULT_MAX_CONCURRENCY,
) {
    /**
     * Execute [plan] with a fresh, plan-wide budget of [planMaxToolCalls] tool calls and
     * [planMaxTokens] estimated tokens, evenly split across the plan's steps.
     */
    suspend fun execute(
        plan: SubAgentPlan,
        parentRegistry: ToolRegistry,
        planMaxToolCalls: Int = DEFAULT_PLAN_MAX_TOOL_CALLS,
        planMaxTokens: Int = DEFAULT_PLAN_MAX_TOKENS,
        parentModel: String? = null,
    ): List<StepResult> {
        val problems = plan.validate()
        require(problems.isEmpty()) { "Invalid plan: ${problems.joinToString("; ")}" }
        val order = topologicalOrder(plan.steps)
            ?: throw IllegalArgumentException("Invalid plan: dependency cycle detected")

        val n = plan.steps.size
        // Integer division, then a floor of one call. Example: 40 calls over 3 steps gives 13
        // each, and over 50 steps gives 1 each, so the plan total can exceed planMaxToolCalls.
        val perStepToolCalls = (planMaxToolCalls / n).coerceAtLeast(1)
        // The 1,000-token floor can also push the total past planMaxTokens. Example: 200,000 over
        // 300 steps is 666, which is raised to 1,000.
        val perStepTokens = (planMaxTokens / n).coerceAtLeast(1_000)
        val results = linkedMapOf<String, StepResult>()

        coroutineScope {
            // Every finished step is delivered exactly once through this channel; all mutation of
            // [results] happens on this coroutine only.
            val completions = Channel<StepResult>(Channel.UNLIMITED)
            val pending = order.toMutableList()
            var running = 0
            while (results.size < n) {
                // Start every step whose dependencies have all finished, up to the concurrency cap.
                val iterator = pending.iterator()
                // A zero or negative cap is treated as 1, so the loop always makes progress.
                while (running < maxConcurrency.coerceAtLeast(1) && iterator.hasNext()) {
                    val step = iterator.next()
                    // Steps whose prerequisites have not finished stay in pending for a later
                    // pass.
                    if (!step.dependsOn.all { it in results }) continue
                    iterator.remove()
                    running++
                    // Only successful prerequisites contribute a summary, so one broken step does
                    // not cascade into every step downstream.
                    val depSummaries = step.dependsOn.mapNotNull { depId ->
                        results.getValue(depId).takeIf { it.status == "ok" }?.let { depId to it.summary }
                    }
                    launch {
                        completions.send(
                            runStep(step, depSummaries, parentRegistry, perStepToolCalls, perStepTokens, parentModel)
                        )
                    }
                }
                // The order is acyclic and every launched step sends exactly one result, so
                // whenever results are incomplete a step is running and this receive returns.
                val r = completions.receive()
                running--
                results[r.id] = r
            }
        }
        // Results come back in plan order, not in completion order.
        return plan.steps.map { results.getValue(it.id) }
    }

    private suspend fun runStep(
        step: SubAgentStep,
        depSummaries: List<Pair<String, String>>,
        parentRegistry: ToolRegistry,
        maxToolCalls: Int,
        maxTokens: Int,
        parentModel: String?,
    ): StepResult {
        // Resolve the agent persona (if any) first — an unknown id is a hard, early failure so
        // a typo never silently degrades to a generic sub-agent.
        val agent = step.agentId?.let { id ->
            agentRegistry?.get(id) ?: return StepResult(step.id, "failed",
                "Error: unknown agent id '$id' — not in the agent registry.", 0, 0)
        }

        // Chain-guarded registry, scoped to the agent's definition.
        val registry = ChainGuardToolRegistry(parentRegistry).scopedTo(agent)

        val prompt = buildString {
            if (agent != null) {
                appendLine("──────── AGENT: ${agent.displayName} (${agent.id}@${agent.version}) ────────")
                appendLine(agent.systemPrompt.trim())
                appendLine()
            }
            if (depSummaries.isNotEmpty()) {
                appendLine("Results from earlier plan steps you depend on:")
                for ((id, summary) in depSummaries) {
                    appendLine()
                    appendLine("--- step '$id' ---")
                    // Each prerequisite summary is capped at 4,000 characters to bound the prompt
                    // size.
                    appendLine(summary.take(4000))
                }
                appendLine()
            }
            append(step.task)
        }
        return try {
            val r = executor.execute(step, prompt, registry, maxToolCalls, maxTokens, parentModel)
            StepResult(
                id = step.id, status = if (r.ok) "ok" else "failed", summary = r.summary,
                toolCallCount = r.toolCallCount, tokensEstimate = r.tokensEstimate, transcript = r.transcript,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the enclosing coroutineScope cancels properly instead of
            // recording a failed step.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failed result, so the step still sends a completion
            // and execute never waits on it.
            StepResult(step.id, "failed", "Error: ${e.message ?: "step failed"}", 0, 0)
        }
    }

    companion object {
        const val DEFAULT_MAX_CONCURRENCY = 2
        const val DEFAULT_PLAN_MAX_TOOL_CALLS = 40
        const val DEFAULT_PLAN_MAX_TOKENS = 200_000
        internal const val MIN_STEP_TOKENS = 1_000
    }
}
