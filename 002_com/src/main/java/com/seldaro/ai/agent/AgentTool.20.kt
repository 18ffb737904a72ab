package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A single capability an agent can invoke: take JSON args, return plain text.
 */
@StabilityInferred(parameters = 0)
sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject
    open val requiresApproval: Boolean = false

    /** Per-tool execution timeout in milliseconds. */
    abstract val timeoutMs: Long

    abstract suspend fun execute(args: JsonObject): String

    /**
     * Runs a small DAG of child sub-agent tasks through the injected [runner], which receives the
     * parsed plan, the plan-level tool-call budget and the optional model id, and returns the
     * per-step results that are rendered as a status table.
     */
    @StabilityInferred(parameters = 0)
    class TaskPlan(
        private val runner: suspend (SubAgentPlan, Int, String?) -> List<StepResult>
    ) : AgentTool() {
        override val name = "task_plan"
        override val description = "Run a multi-step sub-agent plan: a small DAG (max 8 steps) of focused child tasks. Independent steps run concurrently; dependent steps receive their dependencies' summaries. Each step may name a registry agent (agentId) whose tool scope NARROWS what the child can touch — children never gain tools the parent lacks. Returns a per-step status table. Use for investigations that decompose into 2+ ordered or parallel sub-tasks; use 'task' for a single one."
        override val requiresApproval = false
        /**
         * 1_800_000 ms is 30 minutes for the whole plan.
         */
        override val timeoutMs = 1_800_000L

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("plan") {
                    put("type", "string")
                    // The schema lists only a string, but execute also accepts an inline JSON
                    // object.
                    put("description", "JSON-encoded plan: {\"steps\":[{\"id\":string,\"task\":string,\"agentId\"?:string,\"dependsOn\"?:[string],\"filesFromSteps\"?:boolean}]}. ids are unique; dependsOn references must exist; the graph must be acyclic; max 8 steps.")
                }
                putJsonObject("max_tool_calls") { put("type", "integer"); put("description", "Optional PLAN-LEVEL tool-call budget, split evenly across steps. Default: 40") }
                putJsonObject("model") {
                    put("type", "string")
                    put("description", "Model id the step sub-agents run on. When omitted the children inherit the caller's model selection.")
                }
            }
            putJsonArray("required") { add("plan") }
        }

        override suspend fun execute(args: JsonObject): String {
            val plan = parsePlanArgument(args["plan"])
                ?: return "Error: 'plan' required — a SubAgentPlan object (or JSON string) with a 'steps' array"
            // Validation runs before the runner, and every reported error is joined with "; " into
            // one message.
            val validationErrors = plan.validate()
            if (validationErrors.isNotEmpty()) {
                return "Error: invalid plan — ${validationErrors.joinToString("; ")}"
            }
            // A missing, zero or negative budget falls back to 40. The runner receives the whole
            // plan-level budget, not a per-step share.
            val maxToolCalls = intOrNull(args, "max_tool_calls")?.takeIf { it > 0 }
                ?: 40
            // A blank model id means the children inherit the caller's model.
            val parentModel = stringOrNull(args, "model")?.takeIf { it.isNotBlank() }
            // Only failures raised by the runner or the rendering are caught here. Their message
            // is returned as the tool result instead of being thrown.
            return try {
                val results = runner(plan, maxToolCalls, parentModel)
                renderStepResults(results)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error: plan execution failed: ${e.message ?: "unknown"}"
            }
        }

        private companion object {
            private val planJson = Json {
                // Unknown keys are ignored so extra fields in a step do not fail the whole plan.
                ignoreUnknownKeys = true
                // Lenient parsing also accepts relaxed JSON, such as unquoted keys.
                isLenient = true
            }

            /**
             * Decodes a [SubAgentPlan] from the tool's `plan` argument. Accepts an inline JSON
             * object or a JSON-encoded string. Returns null on anything unparseable so the caller
             * can surface a clear error instead of running a malformed plan.
             */
            fun parsePlanArgument(element: JsonElement?): SubAgentPlan? {
                return try {
                    when {
                        element is JsonObject ->
                            planJson.decodeFromJsonElement(SubAgentPlan.serializer(), element)
                        // A JSON-encoded string is decoded a second time from its content. Any
                        // other primitive, null or array yields null.
                        element is JsonPrimitive && element.isString ->
                            planJson.decodeFromString(SubAgentPlan.serializer(), element.content)
                        else -> null
                    }
                } catch (_: Exception) {
                    null
                }
            }
        }
    }
}
