package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One function-calling tool exposed to the model. */
sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    open var requiresApproval: Boolean = false

    /** JSON-schema of the tool's parameters ([type:object, properties, required]). */
    abstract fun inputSchema(): kotlinx.serialization.json.JsonObject

    /** Run the tool and return its text result. */
    abstract suspend fun execute(args: kotlinx.serialization.json.JsonObject): String

    /** The tool definition to advertise to the model. */
    fun toLiteRtTool(): LiteRtTool = LiteRtTool(name = name, inputSchema = inputSchema())

    /** On-demand history recall — searches this conversation (optionally the user's other chats)
     *  so the model can re-fetch whatever scrolled out of the sliding context window. */
    class RecallConversation(
        private val retriever: ConversationRetriever,
        private val conversationIdSupplier: () -> String?,
        private val businessIdSupplier: () -> String = { "" },
    ) : AgentTool() {
        override val name = "recall_conversation"
        override val description =
            "Search THIS conversation's full history — including earlier turns that scrolled out " +
                "of the context window — for messages relevant to a query, and get back the " +
                "matching question→answer turns. Use it when the user refers to something " +
                "discussed earlier that you can no longer see. Set crossSession=true to also " +
                "search the user's other past chats."
        override var requiresApproval = false

        override fun inputSchema(): kotlinx.serialization.json.JsonObject =
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") {
                        put("type", "string")
                        put("description", "What earlier topic / detail to recall")
                    }
                    putJsonObject("k") {
                        put("type", "integer")
                        put("description", "Max turns to recall (default 6, capped at 6)")
                    }
                    putJsonObject("crossSession") {
                        put("type", "boolean")
                        put("description", "Also search the user's other past conversations (default false)")
                    }
                }
                // Only query is required; k and crossSession have defaults applied in execute.
                putJsonArray("required") { add("query") }
            }

        override suspend fun execute(args: kotlinx.serialization.json.JsonObject): String {
            // Any other failure below comes back as text, so the model can read it and react.
            val query = stringOrNull(args, "query") ?: return "Error: 'query' required"
            // With no open conversation the model gets a plain message rather than an error, and
            // nothing is searched.
            val convId = conversationIdSupplier() ?: return "No active conversation to recall from."
            // The default is 6 and the value is clamped to 1..6, so k=0 becomes 1 and k=20 becomes
            // 6. The schema text promises this cap.
            val k = (intOrNull(args, "k") ?: 6).coerceIn(1, 6)
            // A missing or non-boolean crossSession counts as false, so other chats are searched
            // only on an explicit true.
            val crossSession = (args["crossSession"] as? JsonPrimitive)?.booleanOrNull ?: false
            // businessIdSupplier is invoked only for cross-session recall. Same-conversation
            // recall passes an empty business id.
            return try {
                retriever.recallText(
                    ConversationRetriever.RecallRequest(
                        conversationId = convId,
                        query = query,
                        k = k,
                        crossSession = crossSession,
                        businessId = if (crossSession) businessIdSupplier() else "",
                    ),
                )
            } catch (ce: CancellationException) {
                // Rethrowing keeps coroutine cancellation propagating instead of being turned into
                // an error string by the catch below.
                throw ce
            } catch (e: Exception) {
                "Error recalling conversation: ${e.message}"
            }
        }
    }

    /** One-call context grounding for the agent ([ContextPackService]). Scopes to the open
     *  workspace project by default (the whole index if none is open); a named `directory`
     *  overrides. */
    class GroundTask(
        private val service: ContextPackService,
        private val activeScope: suspend () -> PackScope = { PackScope.All },
    ) : AgentTool() {
        override val name = "ground_task"
        override val description =
            "Ground the current task in the codebase in ONE call: fuses hybrid search, symbol " +
                "context (definition + callers + callees + tests), blast-radius/impact, design " +
                "decisions, and the staged diff into a token-budgeted pack. Prefer this FIRST on " +
                "a non-trivial task over hand-sequencing reads/searches. All local."
        override var requiresApproval = false

        override fun inputSchema(): kotlinx.serialization.json.JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "The task or question to ground, in natural language.")
                }
                putJsonObject("token_budget") {
                    put("type", "integer")
                    put("description", "Max tokens for the pack (default 8000, range 1000-16000).")
                }
                putJsonObject("directory") {
                    put("type", "string")
                    put(
                        "description",
                        "Scope to ONE indexed project by name or path (default: the open workspace " +
                            "project, or all indexed projects when none is open).",
                    )
                }
            }
            putJsonArray("required") { add("query") }
        }

        override suspend fun execute(args: kotlinx.serialization.json.JsonObject): String {
            // Trimming first means a whitespace-only query is rejected like a missing one.
            val query = stringOrNull(args, "query")?.trim().orEmpty()
            if (query.isEmpty()) return "Error: `query` is required"
            // The budget is passed to buildPack as given. It falls back to 8000 only when
            // intOrNull yields null.
            val budget = intOrNull(args, "token_budget") ?: 8000
            // A blank directory is treated as absent, so it falls back to activeScope rather than
            // naming an empty project.
            val named = stringOrNull(args, "directory")?.trim()?.takeIf { it.isNotEmpty() }
            // An explicit directory always overrides the open workspace scope.
            val scope = named?.let { PackScope.Project(it) } ?: activeScope()
            val pack = service.buildPack(query, scope, budget = budget, includeDiff = true)
            // A blank pack is replaced with a message so the model never receives an empty tool
            // result.
            return pack.ifBlank { "No context found for: $query" }
        }
    }
}
