package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.ai.ToolCallData
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.platform.Logger
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class SubAgentRunner(
    private val providerRegistry: AIProviderRegistry,
    private val toolDispatcherProvider: () -> ToolDispatcher,
    private val repository: AppDataRepository,
    private val hookRegistryProvider: () -> HookRegistry? = { null },
    private val metricsProvider: () -> McpMetrics? = { null },
    /**
     * The user's current project directory, used as the `directory` of the
     * preloaded grounding call. Null = no scoping.
     */
    private val activeProjectPathProvider: () -> String? = { null },
    /**
     * Wall-clock source (epoch ms) for the session store's idle/absolute TTLs
     * and for tool-call durations; swappable so tests need no real clock.
     */
    private val nowMsProvider: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val maxLiveSessions: Int = MAX_LIVE_SESSIONS,
    private val sessionIdleTtlMs: Long = SESSION_IDLE_TTL_MS,
    private val sessionAbsoluteTtlMs: Long = SESSION_ABSOLUTE_TTL_MS
) {

    // This wraps a fixed dispatcher in a provider, so every call sees the same instance.
    constructor(
        providerRegistry: AIProviderRegistry,
        toolDispatcher: ToolDispatcher,
        repository: AppDataRepository
    ) : this(providerRegistry, { toolDispatcher }, repository)

    companion object {
        const val TASK_TOOL_NAME = "task"
        /**
         * Name of the plan chain tool. Sibling of [TASK_TOOL_NAME]; listed in
         * [CHAIN_TOOL_NAMES] so it stays out of the surface a child gets.
         */
        const val TASK_PLAN_TOOL_NAME = "task_plan"
        /**
         * Tool names a sub-agent may never see or invoke: they are kept OUT of
         * the child's tool catalogue and a model-emitted call for one of them is
         * rejected in [executeLoop] (no recursion).
         */
        val CHAIN_TOOL_NAMES = setOf(TASK_TOOL_NAME, TASK_PLAN_TOOL_NAME)
        // This limit is applied per tool result before the result enters history, so a single
        // large read cannot exhaust maxTokens on its own.
        private const val MAX_TOOL_RESULT_CHARS = 20_000

        // Bound on how many live (awaiting-follow-up) sub-agent sessions to keep
        // in memory; TTL + LRU evict stale ones. Evicted sessions behave exactly
        // like a session_id that never existed: a follow-up returns "not found or
        // expired — start a new task without a session_id".
        const val MAX_LIVE_SESSIONS = 50
        // This is 900,000 ms. The absolute TTL below is 3,600,000 ms, so an active session still
        // dies one hour after spawn.
        const val SESSION_IDLE_TTL_MS = 15L * 60L * 1_000L
        const val SESSION_ABSOLUTE_TTL_MS = 60L * 60L * 1_000L

        /** Owner key stamped on sessions created with no caller identity. */
        const val DEFAULT_OWNER_KEY = "local"

        // The prompt asks the model to avoid chain tools, but enforcement does not rely on it:
        // executeLoop filters and rejects them regardless.
        private const val SYSTEM_PROMPT =
            "You are a focused sub-agent spawned to complete a single, well-scoped task.\n" +
                "You have the same tool catalogue as your parent agent EXCEPT the 'task' and\n" +
                "'task_plan' tools (no recursion). Be terse. Use tools to gather what you\n" +
                "need, then produce ONE final answer summarizing what you found or did. Do\n" +
                "not chat — the parent agent will receive your final assistant message\n" +
                "verbatim as the tool result."
    }

    /**
     * Run a sub-agent to completion — or until truncation — and return the
     * final assistant text. On error/truncation, returns a stub explaining
     * what went wrong so the parent agent can adjust.
     *
     * One-shot entry point. Callers that want follow-up support go through
     * [runOrContinue].
     */
    suspend fun run(
        prompt: String,
        files: List<String> = emptyList(),
        maxToolCalls: Int = 20,
        maxTokens: Int = 50_000,
        parentModel: String? = null
    ): String = runOrContinue(
        prompt = prompt,
        files = files,
        maxToolCalls = maxToolCalls,
        maxTokens = maxTokens,
        parentModel = parentModel,
        sessionId = null
    ).finalText

    /**
     * Two modes:
     *
     * • **Fresh** ([sessionId] is `null`): build a brand-new child loop —
     *   fresh system prompt, no inherited history from the parent LLM chat.
     *   A new [ChildSession] is registered in the store and the
     *   sub-agent's final assistant message is returned along with the new
     *   session id so the parent can re-enter the same loop later.
     *
     * • **Continue** ([sessionId] non-null): look up the session owned by
     *   [ownerKey], inject any newly-requested [files] (plus grounding) as a
     *   preloaded System message, append a new user turn carrying [prompt],
     *   and re-enter the loop with the session's `toolCallCount`/`history`
     *   carried over. If the session is gone, expired or owned by someone
     *   else, return a forgiving error text and a null sessionId.
     */
    suspend fun runOrContinue(
        prompt: String,
        files: List<String> = emptyList(),
        maxToolCalls: Int = 20,
        maxTokens: Int = 50_000,
        parentModel: String? = null,
        sessionId: String? = null,
        ownerKey: String = DEFAULT_OWNER_KEY
    ): TaskRunResult {
        // The dispatcher is read on every call. A session keeps the surface built from the
        // dispatcher at spawn, so on a follow-up the current dispatcher is used only for
        // preloading and grounding.
        val dispatcher = toolDispatcherProvider()

        // Reap any TTL-expired sessions before touching the store, so a
        // long-lived backend's memory stays bounded.
        val start = nowMsProvider()
        childSessions.expireStale(start)

        // ------------------------------------------------------------------
        // Fresh-spawn path
        // ------------------------------------------------------------------
        if (sessionId == null) {
            // Gather file content (best-effort, missing files are skipped)
            // and the grounding brief; together they become one System message.
            val preload = buildPreload(dispatcher, prompt, files)

            // The child executes through the task leaf registry under a TASK
            // execution context. Hooks and metrics are wired here only when the
            // leaf doesn't fire them itself, so nothing fires twice.
            val leaf = taskLeaf(dispatcher)
            val childContext = ExecutionContext(
                surfaceId = ToolSurfaceId.TASK,
                principal = Principal.localDesktop(ToolSurfaceId.TASK),
                services = ExecutionServices(
                    hookRegistry = if (leaf.firesHooksItself) null else hookRegistryProvider()
                )
            )
            // Layering order: RegistrySurface turns exceptions into "Error: …" text outside the
            // metrics wrapper, so a thrown tool error is not recorded as a metric.
            val surface = RegistrySurface(
                MetricsRecordingToolRegistry(
                    delegate = buildToolRegistry(leaf.registry, childContext),
                    metrics = if (leaf.firesHooksItself) null else metricsProvider(),
                    nowMs = nowMsProvider
                )
            )
            // Resolve parent model once at spawn — a later follow-up against
            // the same session reuses this resolved model.
            val model = resolveModel(parentModel)

            val history = mutableListOf<ChatMessage>()
            history.add(ChatMessage.System(SYSTEM_PROMPT))
            if (preload != null) {
                history.add(ChatMessage.System(preload))
            }
            history.add(ChatMessage.User(prompt))
            val transcript = mutableListOf<TranscriptEvent>()
            transcript.add(TranscriptEvent("user"))

            val outcome = executeLoop(
                surface = surface, model = model, history = history,
                transcript = transcript, startingToolCallCount = 0,
                maxToolCalls = maxToolCalls, maxTokens = maxTokens
            )
            // A session is stored even when the run failed or was truncated, so the parent can
            // still follow up. createdAtMs is the time taken before the run, so the absolute TTL
            // counts from spawn, not from the end of the first turn.
            val newSession = childSessions.create(
                surface = surface, model = model, history = history,
                transcript = transcript, toolCallCount = outcome.toolCallCount,
                maxToolCalls = maxToolCalls, maxTokens = maxTokens,
                ownerKey = ownerKey, nowMs = start
            )
            // The outcome's ok flag is dropped here; callers of runOrContinue see only the text
            // and the session id.
            return TaskRunResult(finalText = outcome.finalText, sessionId = newSession)
        }

        // ------------------------------------------------------------------
        // Follow-up path — look up the session, append, re-enter the loop.
        // ------------------------------------------------------------------
        val session = childSessions.get(sessionId, ownerKey, start)
            ?: return TaskRunResult(
                finalText = "Error: sub-agent session '$sessionId' not found or expired. " +
                    "Start a new task without a session_id to spawn a fresh sub-agent.",
                sessionId = null
            )

        // Inject any newly-requested preloaded files + grounding as a System
        // message before appending the new user turn. Same best-effort contract
        // as the fresh-spawn path.
        val newTurnPreload = buildPreload(dispatcher, prompt, files)
        if (newTurnPreload != null) {
            // On a follow-up the preload lands after the previous assistant answer and just before
            // the new user turn it belongs to.
            session.history.add(ChatMessage.System(newTurnPreload))
        }
        session.history.add(ChatMessage.User(prompt))
        session.transcript.add(TranscriptEvent("user"))

        // Tool calls and tokens are budgeted across the whole session, not per turn: the stored
        // count is the starting point and history keeps growing. With maxToolCalls 20 and a stored
        // count of 21 from a truncated run, the first tool call of this follow-up makes 22 and
        // bails at once.
        val outcome = executeLoop(
            surface = session.surface, model = session.model, history = session.history,
            transcript = session.transcript,
            startingToolCallCount = session.toolCallCount,
            maxToolCalls = session.maxToolCalls, maxTokens = session.maxTokens
        )
        // Persist the new tool-call count + stamp recency so an active session
        // isn't reaped, but reuse the fields — don't allocate a fresh record.
        session.toolCallCount = outcome.toolCallCount
        // Stamps the time taken when this call began, not when the loop finished. touch only
        // stamps sessions still in the map, so a session reaped during the run stays gone.
        childSessions.touch(session, start)

        return TaskRunResult(finalText = outcome.finalText, sessionId = session.id)
    }

    /**
     * Run one fresh sub-agent loop against a caller-supplied [registry] and
     * return the full outcome: final text, ok flag, tool-call count,
     * approximate tokens and transcript. No session is kept.
     *
     * Same anti-recursion contract: `task`/`task_plan` are still dropped from
     * the child catalogue ([CHAIN_TOOL_NAMES]) and a model-emitted call for
     * either is rejected in the loop.
     */
    suspend fun runStep(
        prompt: String,
        registry: ToolRegistry,
        maxToolCalls: Int = 20,
        maxTokens: Int = 50_000,
        parentModel: String? = null
    ): SubAgentStepOutcome {
        val model = resolveModel(parentModel)
        val history = mutableListOf<ChatMessage>()
        history.add(ChatMessage.System(SYSTEM_PROMPT))
        history.add(ChatMessage.User(prompt))
        val transcript = mutableListOf<TranscriptEvent>()
        transcript.add(TranscriptEvent("user"))
        // runStep uses the given registry as is, with no metrics wrapping, preload or session.
        // Chain tools are still filtered inside executeLoop.
        return executeLoop(
            surface = RegistrySurface(registry), model = model, history = history,
            transcript = transcript, startingToolCallCount = 0,
            maxToolCalls = maxToolCalls, maxTokens = maxTokens
        )
    }

    private suspend fun resolveModel(parentModel: String?): String {
        val provider = providerRegistry.currentProvider.value
        // A blank parent model counts as absent. If listing models fails or returns nothing, the
        // literal "default" is passed to the provider.
        parentModel?.takeIf { it.isNotBlank() }?.let { return it }
        val firstModel = try {
            provider?.listModels()?.firstOrNull()?.id
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        return firstModel ?: "default"
    }

    /**
     * The actual ReAct loop. Operates on a heap-allocated `history` list
     * so the caller controls whether the loop owns a fresh list (fresh
     * spawn) or borrows a session's existing list (follow-up). The
     * surface's child registry was wired up by the caller; [startingToolCallCount]
     * is the previous tool-call total for the session (0 on fresh).
     */
    private suspend fun executeLoop(
        surface: ToolSurface,
        model: String,
        history: MutableList<ChatMessage>,
        transcript: MutableList<TranscriptEvent>,
        startingToolCallCount: Int,
        maxToolCalls: Int,
        maxTokens: Int
    ): SubAgentStepOutcome {
        var toolCallCount = startingToolCallCount
        var lastAssistantText = ""

        // A sub-agent is a leaf: drop [CHAIN_TOOL_NAMES] from whatever surface
        // the caller hands in rather than trusting the caller to have done so.
        val childTools = surface.definitions().filterNot { it.name in CHAIN_TOOL_NAMES }
        // The provider is captured once per loop, so switching providers mid-run does not affect a
        // running child.
        val provider = providerRegistry.currentProvider.value

        // [ok] is false on a provider error, a refusal, a truncation, or
        // cancellation; true only on a clean completion.
        fun bail(text: String, ok: Boolean) = SubAgentStepOutcome(
            finalText = text,
            ok = ok,
            toolCallCount = toolCallCount,
            tokensEstimate = TokenEstimator.estimateMessages(history, model),
            transcript = transcript.toList()
        )
        // Without a selected provider the child ends as a provider error.
        val activeProvider = provider ?: return bail("Error: no AI provider is selected.", ok = false)

        // The loop only ends by returning on cancellation, token cap, provider error, refusal, a
        // reply with no tool calls, or the tool-call cap. Otherwise it throws from ensureActive.
        while (true) {
            // Cooperative cancellation: a cancelled sub-agent bails at the loop
            // boundary with an ok=false outcome instead of rethrowing.
            if (!currentCoroutineContext().isActive) {
                val partial = lastAssistantText.orEmpty()
                return bail(if (partial.isBlank()) "[sub-agent cancelled]" else partial, ok = false)
            }

            // The budget is checked at the top of each iteration, so one tool batch can push
            // history past maxTokens. The next iteration then bails before another model call. The
            // estimate covers the whole history, including the system prompt and preload.
            val tokens = TokenEstimator.estimateMessages(history, model)
            if (tokens > maxTokens) {
                return bail(
                    truncationMarker(true, false, toolCallCount, tokens, maxToolCalls, maxTokens, lastAssistantText),
                    ok = false
                )
            }

            // Kick the model. Accumulate any tool calls it emits, and listen for
            // a [ProviderRefusal] so a refusal isn't returned to the parent as
            // clean final text.
            var accumulatedText = ""
            var toolCalls: List<ToolCallData>? = null
            var refusal: ProviderRefusal? = null
            try {
                // The whole stream is drained before anything acts on it. Text deltas concatenate,
                // and a later ToolCallsComplete replaces an earlier one.
                activeProvider.chat(model, history, childTools).streamEvents().collect { event ->
                    when (event) {
                        is StreamEvent.TextDelta -> accumulatedText += event.delta
                        is StreamEvent.ToolCallsComplete -> toolCalls = event.toolCalls
                        is StreamEvent.Refusal -> refusal = event.refusal
                        else -> { /* usage / done — ignore */ }
                    }
                }
            } catch (c: CancellationException) {
                // A parent cancel must propagate, never be swallowed here.
                throw c
            } catch (e: Exception) {
                Logger.w("SubAgentRunner", "provider error: ${e.message}")
                return bail("[sub-agent provider error: ${e.message ?: "unknown"}]", ok = false)
            }

            // A refusal is checked before tool calls, so it wins even if the same stream also
            // delivered tool calls.
            refusal?.let {
                Logger.w("SubAgentRunner", "provider refused (${it.finishReason}): ${it.label}")
                return bail("[sub-agent refused: ${it.label}. ${it.providerText}]", ok = false)
            }

            val calls = toolCalls
            if (calls.isNullOrEmpty()) {
                // Terminal response — return the final assistant text, falling
                // back to the last non-blank text seen when this one is blank.
                val finalText = accumulatedText.ifBlank { lastAssistantText.orEmpty() }
                // The final answer goes into history, so a follow-up turn sees what the child
                // already told the parent.
                history.add(ChatMessage.Assistant(content = finalText))
                transcript.add(TranscriptEvent("assistant"))
                return bail(finalText, ok = true)
            }

            // Append the assistant's tool-call message to history then
            // dispatch each call and append its result.
            history.add(ChatMessage.Assistant(content = accumulatedText, toolCalls = calls))
            // Only non-blank text from a tool-calling turn becomes the fallback used by a cancel,
            // a truncation or a blank final reply.
            if (accumulatedText.isNotBlank()) {
                lastAssistantText = accumulatedText
            }

            for (call in calls) {
                // Cancellation check before each tool call; a cancelled run
                // propagates and writes no further tool results.
                currentCoroutineContext().ensureActive()
                // The count rises before the cap check, and rejected chain-tool calls count too.
                // With maxToolCalls 20, the 21st call bails and reports "used 21". Calls earlier
                // in the same batch have already had their results appended.
                toolCallCount += 1
                if (toolCallCount > maxToolCalls) {
                    return bail(
                        truncationMarker(
                            false, true, toolCallCount,
                            TokenEstimator.estimateMessages(history, model),
                            maxToolCalls, maxTokens, lastAssistantText
                        ),
                        ok = false
                    )
                }

                val toolName = call.function.name
                val toolArgs = call.function.arguments
                // Only argument names are recorded, not their values. They are sorted, so the
                // transcript does not depend on the order the model emitted them.
                transcript.add(TranscriptEvent("tool", toolName, toolArgs.keys.sorted()))

                val resultText = if (toolName in CHAIN_TOOL_NAMES) {
                    // No recursion: even if the model emits one despite the
                    // filtered surface, reject rather than dispatch.
                    "Error: sub-agents may not invoke the '$toolName' tool (no recursion)."
                } else {
                    surface.call(toolName, toolArgs)
                }

                // toolCallId pairs each result with its entry in the preceding Assistant message's
                // toolCalls. Results are capped per call at MAX_TOOL_RESULT_CHARS.
                history.add(
                    ChatMessage.Tool(
                        content = truncateToolResult(resultText),
                        toolCallId = call.id,
                        toolName = toolName
                    )
                )
            }
        }
    }

    /**
     * Resolve the registry the `task` tool's child loop executes through AND
     * whether that registry fires the pre `tool.execute` hooks itself.
     *
     * A [ToolDispatcherImpl] exposes its own [ToolDispatcherImpl.toolRegistryView],
     * so the caller wires hooks and metrics. Any other [ToolDispatcher] (e.g. test
     * stubs) is bridged over [ToolDispatcher.callTool], which gates + hooks
     * itself, so `firesHooksItself` is true and the caller wires none (no doubled
     * `tool.execute` fire).
     */
    private fun taskLeaf(dispatcher: ToolDispatcher): TaskLeaf = when (dispatcher) {
        is ToolDispatcherImpl -> TaskLeaf(registry = dispatcher.toolRegistryView(), firesHooksItself = false)
        else -> TaskLeaf(registry = DispatcherBridgeToolRegistry(dispatcher), firesHooksItself = true)
    }

    private class TaskLeaf(val registry: ToolRegistry, val firesHooksItself: Boolean)

    /**
     * Build the preloaded context the child LLM sees as one `System` message
     * (after the main `SYSTEM_PROMPT`), joining:
     *   1. The grounding brief from `seldaro_context(query: prompt)`, see
     *      [groundSubTask].
     *   2. Requested files — fetched best-effort via `get_file`; files the
     *      tool can't return are skipped, failed loads are logged and skipped.
     *
     * Returns `null` only when both blocks are empty/absent.
     */
    private suspend fun buildPreload(
        dispatcher: ToolDispatcher,
        prompt: String,
        files: List<String>
    ): String? {
        val filesBlock = if (files.isEmpty()) {
            null
        } else {
            buildString {
                appendLine("Files preloaded for this task:")
                for (path in files) {
                    val content = try {
                        loadFileViaTool(dispatcher, path)
                    } catch (c: CancellationException) {
                        // Preloading is a suspend call into dispatcher.callTool,
                        // so cooperate — only other failures are swallowed.
                        throw c
                    } catch (e: Exception) {
                        Logger.w("SubAgentRunner", "preload failed for '$path': ${e.message}")
                        null
                    }
                    if (content != null) {
                        appendLine()
                        appendLine("--- $path ---")
                        appendLine(content)
                    }
                }
            }
        }
        /**
         * Grounding comes first, then files, separated by a blank line. The result is null only
         * when the joined text is blank.
         */
        return listOfNotNull(groundSubTask(dispatcher, prompt), filesBlock)
            .joinToString("\n\n")
            .ifBlank { null }
    }

    private suspend fun loadFileViaTool(dispatcher: ToolDispatcher, path: String): String? {
        val args = buildJsonObject {
            put("path", JsonPrimitive(path))
        }
        val result = dispatcher.callTool("get_file", args)
        if (result.isError) return null
        // Multiple content parts are joined line by line. A blank file counts as unreadable and is
        // skipped.
        val text = result.content.joinToString("\n") { it.text }
        return text.ifBlank { null }
    }

    /**
     * Grounding brief for the child, best-effort:
     * 1. If the dispatcher doesn't advertise `seldaro_context`, skip grounding
     *    entirely — no call is attempted.
     * 2. Otherwise call `seldaro_context` with the sub-task prompt as the query,
     *    `include_diff=false`, and the active project as `directory` when known.
     * 3. Any failure, error result, blank result or "No context found" result
     *    returns null, and the child runs with the prompt alone.
     */
    private suspend fun groundSubTask(dispatcher: ToolDispatcher, prompt: String): String? {
        // No seldaro_context advertised → skip before calling.
        val advertisesContext = dispatcher.listTools().any {
            it.name == "seldaro_context"
        }
        if (!advertisesContext) return null

        // Scope the grounding brief to the user's active project when one is
        // known. Null/blank → omit `directory`. Provider lookup is best-effort:
        // a failure just drops the scope.
        val activeProject = try {
            // Whitespace-only paths are treated as no project, so `directory` is omitted.
            activeProjectPathProvider()?.trim()?.takeIf { it.isNotEmpty() }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }

        val args = buildJsonObject {
            put("query", JsonPrimitive(prompt))
            put("include_diff", JsonPrimitive(false))
            // Only include `directory` when we have an active project.
            if (activeProject != null) put("directory", JsonPrimitive(activeProject))
        }

        // A cancellation must propagate so a parent cancel actually stops the
        // grounding; only genuine grounding failures are swallowed → null.
        val result = try {
            dispatcher.callTool("seldaro_context", args)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            return null
        }
        if (result.isError) return null
        val text = result.content.joinToString("\n") { it.text }
        // A "No context found" reply is treated like no grounding, so it never reaches the child
        // as if it were context.
        if (text.isBlank() || text.startsWith("No context found")) return null
        return text
    }

    // A 25,000-char result keeps its first 20,000 chars, followed by "…[truncated: 5000 chars]".
    // Results at or under 20,000 chars are returned unchanged.
    private fun truncateToolResult(result: String): String =
        if (result.length <= MAX_TOOL_RESULT_CHARS) result
        else result.take(MAX_TOOL_RESULT_CHARS) +
            "\n…[truncated: ${result.length - MAX_TOOL_RESULT_CHARS} chars]"

    private fun truncationMarker(
        hitTokens: Boolean,
        hitToolCalls: Boolean,
        toolCallCount: Int,
        tokens: Int,
        maxToolCalls: Int,
        maxTokens: Int,
        fallback: String
    ): String = buildString {
        // With the tool cap hit, maxToolCalls 20 and count 21, this gives "[truncated: hit
        // max_tool_calls=20 (used 21)]". Any non-blank fallback text follows after a blank line.
        append("[truncated: hit ")
        if (hitToolCalls) append("max_tool_calls=$maxToolCalls (used $toolCallCount)")
        if (hitToolCalls && hitTokens) append(" and ")
        if (hitTokens) append("max_tokens=$maxTokens (used $tokens)")
        append("]")
    }.let { marker ->
        if (fallback.isBlank()) marker else "$marker\n\n$fallback"
    }

    // ------------------------------------------------------------------
    // ChildSession + store
    // ------------------------------------------------------------------

    /**
     * One sub-agent conversation that's still alive and waiting for a
     * follow-up. `history` starts with `[System(SYSTEM_PROMPT), User(prompt)]`
     * (plus any preload message) and grows as the loop iterates.
     */
    class ChildSession(
        val id: String,
        val ownerKey: String,
        val surface: ToolSurface,
        val model: String,
        val history: MutableList<ChatMessage>,
        val transcript: MutableList<TranscriptEvent>,
        var toolCallCount: Int,
        val maxToolCalls: Int,
        val maxTokens: Int,
        val createdAtMs: Long,
        var lastUsedMs: Long,
    )

    /**
     * Bounded, TTL-evicting store for live sub-agent sessions.
     *
     * Concurrency: a [Mutex] guards the map. Absence is **logical** — an
     * expired/evicted session is literally absent from the map, so `get`
     * returns null and the resume path emits the forgiving error. There is
     * no explicit "terminated" flag.
     *
     * Eviction policy (all enforced lazily under the lock):
     *  • an entry is reaped if idle > [idleTtlMs] (`now - lastUsedMs`) or
     *    older than [absoluteTtlMs] (`now - createdAtMs`);
     *  • on insert, if the store is over [maxSessions], the
     *    least-recently-used entries are dropped until it fits.
     */
    class ChildSessionStore(
        private val maxSessions: Int,
        private val idleTtlMs: Long,
        private val absoluteTtlMs: Long
    ) {
        /**
         * The map is not thread-safe by itself; every access goes through mutex.
         */
        private val store = mutableMapOf<String, ChildSession>()
        private val mutex = Mutex()

        suspend fun create(
            surface: ToolSurface,
            model: String,
            history: MutableList<ChatMessage>,
            transcript: MutableList<TranscriptEvent>,
            toolCallCount: Int,
            maxToolCalls: Int,
            maxTokens: Int,
            ownerKey: String,
            nowMs: Long
        ): String = mutex.withLock {
            reapInternal(nowMs)
            // The id is "sess_" followed by the UUID's 32 hex digits with the dashes removed.
            val id = "sess_" + Uuid.random().toString().replace("-", "")
            store[id] = ChildSession(
                id = id,
                ownerKey = ownerKey,
                surface = surface,
                model = model,
                history = history,
                transcript = transcript,
                toolCallCount = toolCallCount,
                maxToolCalls = maxToolCalls,
                maxTokens = maxTokens,
                createdAtMs = nowMs,
                lastUsedMs = nowMs
            )
            enforceCapInternal()
            id
        }

        /**
         * Returns the live session only if it belongs to [ownerKey], else
         * null — so another owner can neither resume nor re-key it, and the
         * caller gets the identical forgiving "not found or expired" error.
         */
        suspend fun get(id: String, ownerKey: String, nowMs: Long): ChildSession? = mutex.withLock {
            // The store is reaped before the lookup, so an entry past its TTL can never be
            // resumed, even if no earlier call removed it.
            reapInternal(nowMs)
            store[id]?.takeIf { it.ownerKey == ownerKey }
        }

        /** Re-stamp an active session so it isn't reaped. Call after each turn. */
        suspend fun touch(session: ChildSession, nowMs: Long) = mutex.withLock {
            // Only stamp sessions still present (a reap may have just run).
            if (store.containsKey(session.id)) session.lastUsedMs = nowMs
        }

        /** Drop TTL-expired entries. Cheap; safe to call before every real op. */
        suspend fun expireStale(nowMs: Long) = mutex.withLock { reapInternal(nowMs) }

        /** Test/diagnostic hook — current live-session count. */
        suspend fun liveCount(): Int = mutex.withLock { store.size }

        private fun reapInternal(nowMs: Long) {
            // The comparisons are strict: an entry idle for exactly 900,000 ms (15 min) is still
            // live.
            val expired = store.filterValues { s ->
                (nowMs - s.lastUsedMs) > idleTtlMs ||
                    (nowMs - s.createdAtMs) > absoluteTtlMs
            }.keys
            expired.forEach { store.remove(it) }
        }

        private fun enforceCapInternal() {
            // With 51 entries and a cap of 50, exactly one entry is dropped: the one with the
            // smallest lastUsedMs. Ties resolve in insertion order because mutableMapOf keeps
            // insertion order.
            if (store.size <= maxSessions) return
            // Evict least-recently-used until we're back at the cap.
            val victims = store.values
                .sortedBy { it.lastUsedMs }
                .take(store.size - maxSessions)
            victims.forEach { store.remove(it.id) }
        }
    }

    private val childSessions = ChildSessionStore(
        maxSessions = maxLiveSessions,
        idleTtlMs = sessionIdleTtlMs,
        absoluteTtlMs = sessionAbsoluteTtlMs
    )

    /**
     * The seam a child loop lists and calls its tools through.
     */
    interface ToolSurface {
        fun definitions(): List<ToolDefinition>
        suspend fun call(name: String, args: JsonObject): String
    }

    /** The real child seam — delegates to [ToolRegistry.execute]. */
    private class RegistrySurface(private val registry: ToolRegistry) : ToolSurface {
        override fun definitions(): List<ToolDefinition> = registry.toolDefinitions()
        override suspend fun call(name: String, args: JsonObject): String =
            try {
                registry.execute(name, args)
            } catch (c: CancellationException) {
                // The error fallback below must not swallow a cooperative
                // cancellation.
                throw c
            } catch (e: Exception) {
                "Error: ${e.message ?: "tool failed"}"
            }
    }

    /** Bridge fallback for a plain [ToolDispatcher] (e.g. test stubs) — see [taskLeaf]. */
    private class DispatcherBridgeToolRegistry(private val dispatcher: ToolDispatcher) : ToolRegistry {
        override fun toolDefinitions(): List<ToolDefinition> =
            dispatcher.listTools().map { ToolDefinition(it.name, it.description, it.inputSchema) }

        /**
         * The bridge never asks for approval; gating is left to dispatcher.callTool.
         */
        override fun requiresApproval(toolName: String): Boolean = false

        override suspend fun execute(name: String, arguments: JsonObject): String {
            val res = dispatcher.callTool(name, arguments)
            val text = res.content.joinToString("\n") { it.text }
            // This adds the prefix that MetricsRecordingToolRegistry and the child look for,
            // without doubling it. An error result "not found" becomes "Error: not found", while
            // "Error: x" and "Blocked by …" pass through unchanged.
            return if (res.isError && !text.startsWith("Error:") && !text.startsWith("Blocked by")) "Error: $text" else text
        }
    }

    /**
     * Sub-agent child sink. Wraps the child's registry and records each tool
     * call into [McpMetrics] (success/failure, duration, error text and
     * result). With no metrics sink it delegates untouched.
     */
    private class MetricsRecordingToolRegistry(
        private val delegate: ToolRegistry,
        private val metrics: McpMetrics?,
        private val nowMs: () -> Long,
    ) : ToolRegistry {
        override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()
        override fun requiresApproval(toolName: String): Boolean = delegate.requiresApproval(toolName)
        override fun descriptor(toolName: String) = delegate.descriptor(toolName)

        override suspend fun execute(name: String, arguments: JsonObject): String {
            // With no sink, calls pass straight through and are not timed.
            val m = metrics ?: return delegate.execute(name, arguments)
            val startedAt = nowMs()
            val result = delegate.execute(name, arguments)
            // Failure is decided by prefix alone: any result starting "Error:" or "Blocked by" is
            // counted as a failure, even if the tool succeeded. If the delegate throws, nothing is
            // recorded and the exception propagates to RegistrySurface.
            val isError = result.startsWith("Error:") || result.startsWith("Blocked by")
            m.recordToolCall(
                toolName = name,
                durationMs = nowMs() - startedAt,
                success = !isError,
                error = if (isError) result else null,
                result = result,
            )
            return result
        }
    }
}
