package com.seldaro.ai.mcp

import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.agent.renderStepResults
import com.seldaro.ai.agent.SubAgentPlan

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Default sub-agent tool-loop cap when the `task` caller doesn't override it. */
const val DEFAULT_SUB_AGENT_MAX_TOOL_CALLS = 20

/** Tolerant JSON config for `task_plan`. */
private val taskPlanJson = Json {
    // Unknown keys in a plan are ignored rather than failing the decode.
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * `task` — delegate a self-contained subtask to a separate sub-agent run ([subAgentRunner]) and return
 * its final answer, plus the session id that lets a follow-up call continue the same sub-agent.
 */
internal suspend fun ToolDispatcherImpl.handleTask(args: JsonObject?): ToolCallResult {
    val runner = subAgentRunner
        ?: return errorResult(
            "Task tool not available: SubAgentRunner not wired (run inside the app).",
        )
    val task = args?.stringOrNull("prompt")
        ?: return errorResult("Error: 'prompt' required")
    // A missing or non-array 'files' yields an empty list; non-primitive entries are dropped.
    val files = (args.get("files") as? JsonArray)?.mapNotNull {
        (it as? JsonPrimitive)?.contentOrNull
    } ?: emptyList()
    val maxToolCalls = args.intOrNull("max_tool_calls") ?: DEFAULT_SUB_AGENT_MAX_TOOL_CALLS
    val model = args.stringOrNull("model")?.takeIf { it.isNotBlank() }
    val sessionId = args.stringOrNull("session_id")?.takeIf { it.isNotBlank() }
    // The sub-agent is owned by the calling principal's token, or "local" when there is none.
    val callerToken = currentPrincipal()?.tokenId?.takeIf { it.isNotBlank() } ?: "local"
    val r = runner.runOrContinue(task, files, maxToolCalls, parentModel = model,
        sessionId = sessionId, ownerKey = callerToken)
    // The session hint is appended only when the runner returns an id.
    val body = if (r.sessionId != null) {
        "${r.finalText}\n\n[session_id: ${r.sessionId} — pass this back as `session_id` on a follow-up " +
            "`task` call to continue this same sub-agent with its context intact]"
    } else r.finalText
    return textResult(body)
}

/**
 * `task_plan` — decode and validate a [SubAgentPlan], run it through [planRunner], and return the
 * rendered step results.
 */
internal suspend fun ToolDispatcherImpl.handleTaskPlan(args: JsonObject?): ToolCallResult {
    val runner = planRunner
        ?: return errorResult(
            "task_plan tool not available: PlanRunner not wired (run inside the app).",
        )
    val planElement = args?.get("plan")
    val plan = try {
        when {
            planElement is JsonObject ->
                taskPlanJson.decodeFromJsonElement(SubAgentPlan.serializer(), planElement)
            // A string plan is parsed as JSON text, for callers that send the plan already
            // serialized.
            planElement is JsonPrimitive && planElement.isString ->
                taskPlanJson.decodeFromString(SubAgentPlan.serializer(), planElement.content)
            else -> null
        }
    } catch (e: Exception) {
        // Any decode failure becomes null, so a malformed plan gets the same error as a missing
        // one.
        null
    } ?: return errorResult(
        "Error: 'plan' required — a SubAgentPlan object (or JSON string) with a 'steps' array",
    )
    val problems = plan.validate()
    if (problems.isNotEmpty()) {
        return errorResult("Error: invalid plan — ${problems.joinToString("; ")}")
    }
    // Missing, zero or negative caps fall back to 40; unlike `task`, which passes any integer
    // through.
    val maxToolCalls = args?.intOrNull("max_tool_calls")?.takeIf { it > 0 }
        ?: 40
    val model = args?.stringOrNull("model")?.takeIf { it.isNotBlank() }
    return try {
        textResult(renderStepResults(runner(plan, maxToolCalls, model)))
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        errorResult("Error: plan execution failed: ${e.message ?: "unknown"}")
    }
}
