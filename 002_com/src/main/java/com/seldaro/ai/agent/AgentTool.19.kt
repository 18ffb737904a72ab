package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.CancellationException

/**
 * Sealed hierarchy of tools the agent can call.
 */
sealed class AgentTool {

    /**
     * Spawns a sub-agent with a fresh context window through [runner] and
     * returns the summary string it produces.
     */
    class Task(
        private val runner: suspend (
            prompt: String,
            files: List<String>,
            maxToolCalls: Int,
            model: String?,
        ) -> String,
    ) : AgentTool() {
        override val name = "task"
        override val description = "Spawn a sub-agent in a fresh context window to handle a focused task. " +
            "The sub-agent has the same tools (except 'task' itself) and returns one summary string. " +
            "Use for parallelisable lookups, multi-file reads, or narrowly-scoped investigations " +
            "whose intermediate context you do not want to pollute this conversation."

        override var requiresApproval = false
            private set

        // Sub-agent loop can run many tool calls; give it a generous window
        // before the outer executor gives up on it. The sub-agent itself
        // has its own maxToolCalls cap, so this is a backstop.
        override val timeoutMs: Long = 30 * 60_000L

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("prompt") {
                    put("type", "string")
                    put("description", "The task description handed to the sub-agent as its user message")
                }
                putJsonObject("files") {
                    put("type", "array")
                    putJsonObject("items") { put("type", "string") }
                    put("description", "Optional file paths to preload into the sub-agent's context")
                }
                putJsonObject("max_tool_calls") {
                    put("type", "integer")
                    put("description", "Optional cap on tool calls the sub-agent may make. Default: ${DEFAULT_SUB_AGENT_MAX_TOOL_CALLS}")
                }
                putJsonObject("model") {
                    put("type", "string")
                    put("description", "Model id to run the sub-agent on (e.g. 'claude-opus-4-5'). When omitted the sub-agent inherits the caller's model selection.")
                }
            }
            // Only "prompt" is required because execute supplies defaults for the other fields.
            putJsonArray("required") { add("prompt") }
        }

        override suspend fun execute(args: JsonObject): String {
            // A missing prompt is reported as a result string, not thrown, so the calling model
            // sees the error and can retry.
            val prompt = args.stringOrNull("prompt")
                ?: return "Error: 'prompt' required"
            // A missing or non-array "files" yields an empty list; JSON nulls and nested objects
            // or arrays are dropped, and numbers or booleans pass through as their text.
            val files = (args["files"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList()
            // Cap defaults to DEFAULT_SUB_AGENT_MAX_TOOL_CALLS unless the
            // caller passes max_tool_calls explicitly.
            val maxToolCalls = args.intOrNull("max_tool_calls") ?: DEFAULT_SUB_AGENT_MAX_TOOL_CALLS
            // A blank model id counts as omitted, so the runner gets null and the sub-agent keeps
            // the caller's model selection.
            val parentModel = args.stringOrNull("model")?.takeIf { it.isNotBlank() }
            // Other runner failures also come back as result strings, and a null exception message
            // shows as "unknown".
            return try {
                runner(prompt, files, maxToolCalls, parentModel)
            } catch (e: CancellationException) {
                // Cancellation must propagate so the outer timeout and coroutine cancellation can
                // stop the sub-agent; the generic handler below would otherwise turn it into an
                // ordinary error string.
                throw e
            } catch (e: Exception) {
                "Error: sub-agent failed: ${e.message ?: "unknown"}"
            }
        }

        private companion object {
            const val DEFAULT_SUB_AGENT_MAX_TOOL_CALLS = 20
        }
    }

}
