package com.seldaro.ai.mcp

import com.seldaro.ai.packs.PackToolHost
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The optional collaborators default to null. `clock` is injectable, so time-dependent limits can
 * be driven by a fixed source.
 */
class ToolDispatcherImpl(
    private val semanticMemory: SemanticMemory,
    private val knowledgeGraph: KnowledgeGraph,
    private val projectContext: ProjectContext,
    private val testRunner: TestRunner,
    private val validationLoop: ValidationLoop,
    private val contextRouter: ContextRouter,
    private val contextStore: ContextStore,
    private val addLog: AddLog,
    private val syntacticMemory: SyntacticMemory? = null,
    private val pathGuard: PathGuard? = null,
    private val tokenTracker: TokenTracker? = null,
    private val cycleDetector: ToolCycleDetector? = null,
    private val activePackIds: () -> Set<String> = { emptySet() },
    private val credentials: CredentialStore? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val subAgentRunner: SubAgentRunner? = null,
    private val runGuard: RunGuard = RunGuard(),
    private val orchestrator: PlanOrchestrator? = null
) : ToolDispatcher, PackToolHost {

    companion object {
        /**
         * This is 10 seconds.
         */
        private const val TIMEOUT_MS = 10_000L
        private val RUN_TRANSCRIPT_MAX_CHARS = com.seldaro.ai.agent.Defaults.RUN_TRANSCRIPT_MAX_CHARS
        /**
         * The match is case-insensitive, and the keyword must begin at a word boundary. Group 1 is
         * the keyword and group 2 is the `:` or `=` separator. The value runs up to the first
         * whitespace or quote, so `password = "hunter2"` matches through `hunter2` but not the
         * closing quote.
         */
        private val SECRET_ASSIGNMENT_REGEX = Regex(
            """(?i)\b(api[_-]?key|secret|token|password|authorization|credential|credentials)\s*([:=])\s*["']?[^\s"']+"""
        )
        /**
         * Each prefix has its own minimum tail length. For example, `sk-` needs 12 or more
         * alphanumerics, so `sk-abc` is left alone. IGNORE_CASE also makes `Bearer`, `BEARER` and
         * `SK-` match.
         */
        private val GENERIC_TOKEN_REGEX = Regex("""\b(sk-[A-Za-z0-9]{12,}|ghp_[A-Za-z0-9]{8,}|github_pat_[A-Za-z0-9_]{20,}|AIza[A-Za-z0-9_-]{12,}|bearer\s+[A-Za-z0-9._~+/=-]{12,})\b""", RegexOption.IGNORE_CASE)

        /**
         * This constant is not private, so code outside this class can read the same query-length
         * limit.
         */
        const val MAX_QUERY_LENGTH = 4_000

        private const val SESSION_TURN_LIMIT = 40
        private const val FILE_RUN_LIMIT = 20
        /**
         * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
         */
        private const val FILE_RUN_WINDOW_MS = 12 * 60 * 60 * 1000L
        private const val PRIOR_CONTEXT_MAX_CHARS = 3_000

        private val PATH_NOT_CLEAR_FOR_DELEGATION =
            "The requested path is not clear for a delegated agent."
        private val READS_DISABLED_FOR_DELEGATION =
            "File reads are disabled for this sub-agent task, but allowed internal Memories paths are available."

        /**
         * Matches content that is a whole JSON array whose first element is an
         * object containing either a "runId" field or a non-empty "entries"
         * array. Anything else, including content that fails to parse, does
         * not match.
         */
        internal fun looksLikeRunRecordJson(content: String): Boolean {
            // The explicit `return false` statements inside this lambda return from the whole
            // function, because `runCatching` is inline. Any parse exception falls through to
            // `getOrDefault(false)`, so malformed content never throws.
            return runCatching {
                // The content is trimmed first so that leading or trailing whitespace or newlines
                // around an otherwise valid array do not make the parse fail.
                val element = JSON.parseToJsonElement(content.trim())
                val array = element as? JsonArray ?: return false
                val first = array.firstOrNull() as? JsonObject ?: return false
                // A key written as `"runId": null` parses to `JsonNull`, not Kotlin null. So
                // `[{"runId":null}]` still counts as a run record.
                val hasRunId = first["runId"] != null
                val entries = first["entries"] as? JsonArray
                // An empty `"entries": []` alone does not match, and neither does `entries`
                // holding a non-array value. For example, `[{"entries":[1]}]` matches, while
                // `[{"entries":[]}]` does not.
                hasRunId || (entries?.isNotEmpty() == true)
            }.getOrDefault(false)
        }

        /**
         * This matches any run of 32 or more of `[A-Za-z0-9_-]` that is not touching a letter or
         * digit from any script. Long identifiers and hex digests, such as a 40-character hash,
         * match as well as real keys.
         */
        private val LONG_RANDOM_TOKEN_REGEX = Regex("""(?<![\p{L}\p{N}])[A-Za-z0-9_-]{32,}(?![\p{L}\p{N}])""")

        private const val SECRET_REDACTION_TEXT = "[REDACTED]"
        private const val GENERIC_TOKEN_REDACTION = "[REDACTED_API_TOKEN]"
        private const val LONG_RANDOM_TOKEN_REDACTION = "[REDACTED_LONG_RANDOM_TOKEN]"

        // Input-schema builders for the tool definitions.
        private fun queryParamSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Search query")
        }

        private fun scopeSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "One of: project, module, function, agent, run, global")
        }

        private fun categorySchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Optional: filter by category")
        }

        private fun limitSchema(builder: JsonObjectBuilder) {
            builder.put("type", "integer")
            builder.put("description", "Max results (default 10)")
        }

        private fun searchProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("query") { queryParamSchema(this) }
            builder.putJsonObject("scope") { scopeSchema(this) }
            builder.putJsonObject("category") { categorySchema(this) }
            builder.putJsonObject("limit") { limitSchema(this) }
        }

        /**
         * Only `query` is required. `scope`, `category` and `limit` may be omitted, and the limit
         * description gives a default of 10.
         */
        private fun searchRequired(builder: JsonArrayBuilder) {
            builder.add("query")
        }

        private fun idSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Context entry ID")
        }

        private fun contentSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        private fun statusSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "ACTIVE, SUPERSEDED, or ARCHIVED")
        }

        private fun contextEntryProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("id") { idSchema(this) }
            builder.putJsonObject("content") { contentSchema(this) }
            builder.putJsonObject("status") { statusSchema(this) }
        }

        /**
         * Only `id` is required, so `content` and `status` may be left out.
         */
        private fun contextEntryRequired(builder: JsonArrayBuilder) {
            builder.add("id")
        }

        private fun nameSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Entity name (unique)")
        }

        private fun typeSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Entity type: service, module, pattern, decision, person, bug, etc.")
        }

        private fun observationItemSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        private fun observationsSchema(builder: JsonObjectBuilder) {
            builder.put("type", "array")
            builder.putJsonObject("items") { observationItemSchema(this) }
            builder.put("description", "Facts about this entity")
        }

        private fun entityProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("name") { nameSchema(this) }
            builder.putJsonObject("type") { typeSchema(this) }
            builder.putJsonObject("observations") { observationsSchema(this) }
        }

        /**
         * All three entity fields must be supplied, including `observations`, even when it is an
         * empty list.
         */
        private fun entityRequired(builder: JsonArrayBuilder) {
            builder.add("name")
            builder.add("type")
            builder.add("observations")
        }

        private fun fromSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Source entity name")
        }

        private fun toSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Target entity name")
        }

        private fun relationSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Relationship type in active voice")
        }

        private fun relationProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("from") { fromSchema(this) }
            builder.putJsonObject("to") { toSchema(this) }
            builder.putJsonObject("relation") { relationSchema(this) }
        }

        /**
         * Every relation must name both endpoints and the relation type.
         */
        private fun relationRequired(builder: JsonArrayBuilder) {
            builder.add("from")
            builder.add("to")
            builder.add("relation")
        }

        /**
         * This deliberately writes nothing, so the tool is advertised with an empty `properties`
         * object and takes no arguments.
         */
        private fun emptyProperties(builder: JsonObjectBuilder) {
            // no properties
        }

        private fun commandSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Test command to run (auto-detected if omitted)")
        }

        private fun filterSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // The allowed character set appears here only as schema text for the caller.
            builder.put("description", "Test name filter pattern. Allowed characters: A-Z a-z 0-9 _ . *")
        }

        private fun runTestsProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("command") { commandSchema(this) }
            builder.putJsonObject("filter") { filterSchema(this) }
        }

        private fun pathSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "File path to format")
        }

        private fun formatProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("path") { pathSchema(this) }
        }

        private fun formatRequired(builder: JsonArrayBuilder) {
            builder.add("path")
        }

        private fun symbolNameSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        private fun filePathSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Optional: limit search to a specific file")
        }

        private fun findSymbolProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("symbol_name") { symbolNameSchema(this) }
            builder.putJsonObject("file_path") { filePathSchema(this) }
        }

        private fun findSymbolRequired(builder: JsonArrayBuilder) {
            builder.add("symbol_name")
        }

        private fun promptSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Task description (or follow-up message, when 'session_id' is set) handed to the sub-agent as its next user message")
        }

        private fun filesItemSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        private fun filesSchema(builder: JsonObjectBuilder) {
            builder.put("type", "array")
            builder.putJsonObject("items") { filesItemSchema(this) }
            builder.put("description", "Optional file paths to preload into the sub-agent's context")
        }

        private fun maxToolCallsSchema(builder: JsonObjectBuilder) {
            builder.put("type", "integer")
            // Per this description, the cap is fixed when the session is created, and a later
            // `max_tool_calls` on a continuation has no effect.
            builder.put("description", "Optional cap on tool calls the sub-agent may make. Default: 20. Ignored on a continuation — the cap is set once, for the whole session, at creation.")
        }

        private fun sessionIdSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // Per this description, an unknown or expired `session_id` returns an error rather
            // than starting a new sub-agent.
            builder.put("description", "Optional. Omit to spawn a fresh sub-agent. Supply the 'session_id' from an earlier 'task' result to continue that same sub-agent with its context intact. Unknown or expired ids return an error — start a new task without session_id in that case.")
        }

        private fun delegateProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("prompt") { promptSchema(this) }
            builder.putJsonObject("files") { filesSchema(this) }
            builder.putJsonObject("max_tool_calls") { maxToolCallsSchema(this) }
            builder.putJsonObject("session_id") { sessionIdSchema(this) }
        }

        private fun delegateRequired(builder: JsonArrayBuilder) {
            builder.add("prompt")
        }

        private fun planSchema(builder: JsonObjectBuilder) {
            builder.put("type", "object")
            // The plan rules are stated only in this description string: unique ids, existing
            // `dependsOn` targets, an acyclic graph, and at most 8 steps.
            builder.put("description", "The plan: {\"steps\":[{\"id\":string,\"task\":string,\"agentId\"?:string,\"dependsOn\"?:[string],\"filesFromSteps\"?:boolean}]}. ids unique; dependsOn refs must exist; graph must be acyclic; max 8 steps.")
        }

        private fun planMaxToolCallsSchema(builder: JsonObjectBuilder) {
            builder.put("type", "integer")
            // The budget is split evenly across steps. With the default of 40 and 8 steps, each
            // step gets 5 calls.
            builder.put("description", "Optional plan-level tool-call budget, split evenly across steps. Default: 40")
        }

        private fun modelSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Model id for the step sub-agents. Defaults to the caller's selection.")
        }

        private fun orchestrateProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("plan") { planSchema(this) }
            builder.putJsonObject("max_tool_calls") { planMaxToolCallsSchema(this) }
            builder.putJsonObject("model") { modelSchema(this) }
        }

        private fun orchestrateRequired(builder: JsonArrayBuilder) {
            builder.add("plan")
        }

    }
}
