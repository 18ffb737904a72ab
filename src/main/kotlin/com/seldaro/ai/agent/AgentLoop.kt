package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ImageContent
import com.seldaro.ai.ai.ToolCallData
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.model.ToolCallInfo
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Renders the user-visible notice shown when a model leaks a textual tool-call block: it answered the
 * task as TEXT about a tool instead of emitting a native tool call, so naming the offending [leakedTool]
 * tells the user to switch to a tool-capable model. Pure on its [leakedTool] name.
 */
internal fun toolIncapabilityNotice(leakedTool: String): String =
    "⚠ This model described a tool call (\"$leakedTool\") as text instead of running it — it may not support " +
        "tool use. Switch to a tool-capable model for tasks that read or edit files."

/**
 * A ```` ``` ```` fence with an optional info string, tolerating spaces/tabs around it and an optional
 * CRLF/LF before the body; group 1 captures the body up to the closing fence.
 */
private val TOOL_CALL_FENCE_REGEX =
    Regex("```[ \\t]*[A-Za-z0-9_+-]*[ \\t]*\\r?\\n?([\\s\\S]*?)```")

/**
 * Pulls the single JSON call (object OR array) out of raw model text. Prefers the first ```` ``` ````
 * fenced block; otherwise it scans the whole text for the first top-level balanced `{`-object or
 * `[`-array (quote/escape-aware, so `{`/`}` inside string arguments are ignored).
 */
internal fun extractToolCallJson(text: String): String? {
    // If a fence exists but holds no closed value, the whole text is scanned instead, so prose
    // around an empty or broken fence can still yield a call.
    TOOL_CALL_FENCE_REGEX.find(text)?.groupValues?.get(1)?.let { block ->
        firstBalancedJsonSpan(block)?.let { return it }
    }
    return firstBalancedJsonSpan(text)
}

/**
 * Extract EVERY balanced top-level JSON value (object OR array) from [text], in order — the plural of
 * [extractToolCallJson], which stops at the first. A model may emit parallel tool calls as several bare
 * objects in one reply (`{…}\n{…}`), or one JSON array (`[{…},{…}]`). Each value is captured wholesale
 * via the same quote/escape-aware [balancedJsonSpanFrom], so a `{`/`}` inside a string argument is ignored.
 *
 * It is scoped to the content of a ```` ``` ```` fence when one is present and yields at least one span
 * (fence-first, mirroring [extractToolCallJson]); otherwise it scans the whole text.
 */
internal fun extractAllToolCallJson(text: String): List<String> {
    TOOL_CALL_FENCE_REGEX.find(text)?.groupValues?.get(1)?.let { fenced ->
        val inFence = allBalancedJsonSpans(fenced)
        // An empty result from the fence falls through to the whole-text scan, so a fenced code
        // sample never hides bare calls elsewhere.
        if (inFence.isNotEmpty()) return inFence
    }
    return allBalancedJsonSpans(text)
}

/** The first balanced top-level `{`-object or `[`-array span (quote/escape-aware), or null if none closes. */
private fun firstBalancedJsonSpan(text: String): String? {
    val range = balancedJsonSpanFrom(text, 0) ?: return null
    return text.substring(range.first, range.second)
}

/**
 * The balanced top-level JSON span starting at the first `{`/`[` at or after [from], as an `(start, endExclusive)`
 * pair — or null if none follows or it never closes. Both `{`-objects and `[`-arrays are tracked. The scan is
 * quote/escape-aware, so braces/brackets inside a JSON string are ignored; the first char decides the matching closer.
 */
private fun balancedJsonSpanFrom(text: String, from: Int): Pair<Int, Int>? {
    var start = -1
    var open = ' '
    for (j in from until text.length) {
        val c = text[j]
        // The earliest bracket of either kind wins. In "[note] {…}" the array "[note]" is
        // returned, not the object.
        if (c == '[' || c == '{') {
            start = j
            open = c
            break
        }
    }
    if (start == -1) return null
    val close = if (open == '{') '}' else ']'
    var depth = 0
    var inString = false
    var escaped = false
    // The scan starts on the opener itself, so depth becomes 1 at once and reaches 0 only at its
    // matching closer.
    for (i in start until text.length) {
        val c = text[i]
        when {
            inString -> when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            c == '"' -> inString = true
            // Only the opener's own kind is counted. Inside a `{`-span, stray `[`/`]` never change
            // depth.
            c == open -> depth++
            c == close -> { depth--; if (depth == 0) return start to (i + 1) }
        }
    }
    // An unclosed value or unterminated string gives null, and the plural scan stops here, so
    // nothing after it is returned.
    return null
}

/** Every balanced top-level JSON span (objects and arrays) in [text], in order — the plural of [firstBalancedJsonSpan]. */
private fun allBalancedJsonSpans(text: String): List<String> {
    val spans = mutableListOf<String>()
    var from = 0
    while (from < text.length) {
        val range = balancedJsonSpanFrom(text, from) ?: break
        spans.add(text.substring(range.first, range.second))
        // Resuming after the closer means values nested inside a captured span are never returned
        // separately.
        from = range.second
    }
    return spans
}

/**
 * The safe split for context trimming: never start the retained history ON a [ChatMessage.Tool]
 * turn, which would orphan its call. Prefers walking [desired] BACK to a non-tool boundary (keeps the whole
 * observation group); only if no such boundary exists below does it roll FORWARD. [desired] is clamped
 * into range first, so out-of-range values never index outside [history], and a single-message history
 * never throws.
 */
internal fun safeTrimSplit(history: List<ChatMessage>, desired: Int): Int {
    val n = history.size
    // An empty history returns 0; a single message returns desired clamped to 0..1.
    if (n <= 1) return desired.coerceIn(0, n) // never throw on a single-message history
    // Rewind FIRST (prefer keeping the whole observation group), THEN roll forward. The condition reads
    // `1..n-1` inclusive so the final tool turn still rewinds; the index is CLAMPED so a `desired`
    // of 0 or n can never read history[-1]/history[n].
    val b = desired.coerceIn(1, n - 1)
    var back = b
    // Index 0 is never tested, so back reaching 0 means every turn in 1..b was a tool turn.
    while (back in 1..n - 1 && history[back] is ChatMessage.Tool) back--
    if (back >= 1) return back
    // No non-tool boundary below: roll FORWARD to the first non-tool turn (still drops the group).
    var fwd = b
    // Example: [User, Tool, Tool] with desired 2 rewinds to 0, then rolls to 3 = n, which retains
    // nothing.
    while (fwd < n && history[fwd] is ChatMessage.Tool) fwd++
    return fwd.coerceAtMost(n)
}

/**
 * A `Sources` heading the MODEL appends to its own answer. Matches `Sources`, `**Sources:**`,
 * `## Sources`, `Sources:` (with surrounding markdown), optionally quoted with `>`, on its own line;
 * multiline so it anchors to any line start. An inline citation mid-sentence does NOT match — the
 * heading must stand alone.
 */
private val MODEL_SOURCES_HEADING_REGEX = Regex(
    "(?im)^[ \\t>]*(?:#{1,6}\\s*)?(?:\\*\\*|__)?\\s*sources\\s*:?\\s*(?:\\*\\*|__)?\\s*$"
)

/** A URL — what makes a model-authored "Sources" block a citation, as opposed to plain prose. */
private val CITATION_URL_REGEX = Regex("https?://", RegexOption.IGNORE_CASE)

/**
 * Strip a model-authored `Sources` citation block — a heading the MODEL appended to its answer, with
 * the URLs that follow — and append a short transparency note instead. Skipped when the answer was
 * [groundedByWebTool], since its sources then come from a real web tool. A block with no URLs
 * (e.g. a "Sources of information:" section in prose) is left untouched.
 */
internal fun stripUnverifiedSources(answer: String, groundedByWebTool: Boolean): String {
    if (groundedByWebTool) return answer

    // Only the first standalone heading counts, and the block runs from it to the end of the
    // answer.
    val heading = MODEL_SOURCES_HEADING_REGEX.find(answer) ?: return answer
    val blockStart = heading.range.first
    val block = answer.substring(blockStart)
    // Nothing citable → plain prose ("Sources of information:" with no links), not a citation block.
    if (!CITATION_URL_REGEX.containsMatchIn(block)) return answer

    val before = answer.substring(0, blockStart).trimEnd()
    // Drop only the URL lines; keep genuine body the model wrote under the heading. If it collapses to a
    // bare heading, remove the whole block.
    val keptLines = block.lines().filterNot { CITATION_URL_REGEX.containsMatchIn(it) }
    // The first kept line is the heading itself, so it is skipped when looking for authored body.
    val sectionHasAuthoredContent = keptLines.drop(1).any { it.isNotBlank() }

    val trimmed = if (sectionHasAuthoredContent) {
        val keptBlock = keptLines.joinToString("\n").trimEnd()
        // A block at the very start of the answer gets no leading blank lines.
        if (before.isEmpty()) keptBlock else "$before\n\n$keptBlock"
    } else {
        before
    }

    // If stripping would leave an empty answer, keep the original text rather than blank it out.
    if (trimmed.isEmpty()) return answer

    // Every answer stripped here ends with this note.
    return "$trimmed\n\n_Answered from general knowledge — not verified against live sources._"
}

/**
 * The call ids an [ChatMessage.Assistant] turn has emitted that no [ChatMessage.Tool] observation in
 * [history] answers — DANGLING tool calls. Emission order is preserved.
 */
internal fun unansweredToolUseIds(history: List<ChatMessage>): Set<String> {
    // Duplicate ids collapse, and the set difference keeps the insertion order.
    val emitted = LinkedHashSet<String>()
    val answered = HashSet<String>()
    history.forEach { message ->
        when (message) {
            is ChatMessage.Assistant -> message.toolCalls?.forEach { call -> call.id?.let(emitted::add) }
            is ChatMessage.Tool -> message.toolCallId?.let(answered::add)
            else -> Unit
        }
    }
    return emitted - answered
}

/**
 * Tool names whose result carries web provenance — real sources the final answer may cite.
 */
internal val WEB_PROVENANCE_TOOLS = setOf("deep_research", "web_search", "page_fetch")

/**
 * The agent run: sends the conversation to [provider] with the tools of [toolRegistry], runs the tool
 * calls the model asks for (approval-gated tools wait on [pendingApproval], and are refused in
 * [planMode]), feeds their results back and repeats until the model answers without a tool call or
 * [maxToolCalls] calls have run.
 */
class AgentLoop(
    private val toolRegistry: ToolRegistry,
    private val maxToolCalls: Int = DEFAULT_MAX_TOOL_CALLS,
) {
    var provider: AIProvider? = null
    @JvmName("changeProvider")
    fun setProvider(provider: AIProvider) { this.provider = provider }

    /** While on, every approval-gated (mutating) tool call is refused; read-only tools still run. */
    var planMode: Boolean = false

    /** The agent whose system prompt and tool scope apply to the next turns. */
    var activeAgent: AgentDefinition? = null
    @JvmName("changeActiveAgent")
    fun setActiveAgent(agent: AgentDefinition?) { activeAgent = agent }

    /** User hooks: PreToolUse/PostToolUse around each tool call, UserMessageSubmit before a turn. */
    var hookRegistry: HookRegistry? = null

    internal val toolTimeoutMs: Long = DEFAULT_TOOL_TIMEOUT_MS

    private val _messages = MutableStateFlow<List<AgentMessage>>(emptyList())
    val messages: StateFlow<List<AgentMessage>> = _messages.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _lastRefusal = MutableStateFlow<ProviderRefusal?>(null)
    val lastRefusal: StateFlow<ProviderRefusal?> = _lastRefusal.asStateFlow()

    private val _pendingApproval = MutableStateFlow<PendingApprovalInfo?>(null)
    val pendingApproval: StateFlow<PendingApprovalInfo?> = _pendingApproval.asStateFlow()

    internal val _currentStreamText = MutableStateFlow("")
    val currentStreamText: StateFlow<String> = _currentStreamText.asStateFlow()

    private val _streamEvents = MutableSharedFlow<StreamEvent>(extraBufferCapacity = 256)
    val streamEvents: SharedFlow<StreamEvent> = _streamEvents.asSharedFlow()

    /** The conversation as the provider sees it, beside the [messages] shown to the user. */
    private val history = mutableListOf<ChatMessage>()
    private var approvalDeferred: CompletableDeferred<Boolean>? = null
    private var job: Job? = null

    private var selfVerifier: SelfVerifier? = null
    private var verifyFs: FileSystem? = null
    private var stagedReader: (suspend (String) -> String?)? = null
    private var checkpointSink: TranscriptCheckpointSink? = null
    private var checkpointSeq = 0L

    /** Verify every file a write_file/edit_file call touches; [stagedReader] gives staged content first. */
    fun setSelfVerifier(verifier: SelfVerifier?, fileSystem: FileSystem?, stagedReader: (suspend (String) -> String?)? = null) {
        selfVerifier = verifier
        verifyFs = fileSystem
        this.stagedReader = stagedReader
    }

    private var retriever: ConversationRetriever? = null
    private var activeConversationId: String? = null

    /** Recall of relevant older turns of the active conversation (null = no recall). */
    fun setRetriever(retriever: ConversationRetriever?) { this.retriever = retriever }
    fun setActiveConversationId(id: String?) { activeConversationId = id }

    /** Receives the transcript after every turn. */
    fun setCheckpointSink(sink: TranscriptCheckpointSink?) { checkpointSink = sink }

    private var approachHint: String? = null
    private var workspaceContext: String? = null
    private var summarizer: ConversationSummarizer? = null
    private var autoSummarize = true
    private var contextBudget: ContextBudget? = null
    private var degradationClaimed = false

    /** Context for the turn's query within a token budget (for example a context pack), or null. */
    var groundingProvider: (suspend (query: String, tokenBudget: Int) -> String)? = null
    @JvmName("changeGroundingProvider")
    fun setGroundingProvider(provider: (suspend (String, Int) -> String)?) { groundingProvider = provider }

    private val _lastTurnDegradation = MutableStateFlow<ToolIncapableTurn?>(null)
    /** Set when the last turn described a tool call as text instead of making it; see [claimDegradationPolicy]. */
    val lastTurnDegradation: StateFlow<ToolIncapableTurn?> = _lastTurnDegradation.asStateFlow()
    fun clearLastTurnDegradation() { _lastTurnDegradation.value = null }
    /** The caller handles tool-incapable turns itself; the loop then shows no notice of its own. */
    fun claimDegradationPolicy() { degradationClaimed = true }

    fun setApproachHint(hint: String?) { approachHint = hint }
    fun setSummarizer(summarizer: ConversationSummarizer?) { this.summarizer = summarizer }
    fun setAutoSummarizeEnabled(enabled: Boolean) { autoSummarize = enabled }
    /** Entries the user drops from the budget are left out of the next prompt. */
    fun setContextBudget(budget: ContextBudget?) { contextBudget = budget }

    /** The active project ([path], [name]) and the indexed projects (name, path) the model is told about. */
    fun setWorkspaceContext(path: String?, name: String?, projects: List<Pair<String, String>>) {
        workspaceContext = if (path == null && projects.isEmpty()) null else buildString {
            path?.let { append("Active project: ${name ?: it} ($it)") }
            if (projects.isNotEmpty()) {
                if (isNotEmpty()) append('\n')
                append("Indexed projects: " + projects.joinToString { (n, p) -> "$n ($p)" })
            }
        }
    }

    /** The system prompt of the next turn: the agent's prompt, the workspace context and the approach hint. */
    fun buildSystemPrompt(): String =
        listOfNotNull(activeAgent?.systemPrompt, workspaceContext, approachHint).joinToString("\n\n")

    /** Replaces the older turns of the model's history with a summary from the summarizer. */
    suspend fun summarizeNow(model: String) {
        val s = summarizer ?: return
        if (history.size <= SUMMARY_KEEP_RECENT + 1) return
        val split = safeTrimSplit(history, history.size - SUMMARY_KEEP_RECENT)
        val summary = s.summarize(history.subList(0, split).toList(), model)?.takeIf { it.isNotBlank() } ?: return
        repeat(split) { history.removeAt(0) }
        history.add(0, ChatMessage.System("Summary of the earlier conversation:\n$summary"))
        addSystemNotice("Summarized $split earlier messages.")
    }

    /** Start a turn for [text] on [model] in [scope]; the result shows in [messages] and [isProcessing]. */
    fun sendMessage(text: String, model: String, scope: CoroutineScope, images: List<ImageContent> = emptyList()) {
        _isProcessing.value = true
        job = scope.launch { process(text, model, images) }
    }

    /** Run one turn for [text] on [model] to its end; true when it ended without an error. */
    suspend fun run(runId: String, text: String, model: String): Boolean {
        process(text, model)
        return _error.value == null
    }

    /** Suspends until the current turn has finished. */
    suspend fun awaitFinished() { isProcessing.first { !it } }

    val messageCount: Int get() = _messages.value.size

    /** Shows [text] to the user as a system line; the model never sees it. */
    fun addSystemNotice(text: String) = addMessage(AgentMessage(role = MessageRole.SYSTEM, content = text))

    /** Starts a new conversation. */
    fun clearMessages() {
        cancel()
        history.clear()
        _messages.value = emptyList()
        _error.value = null
        _lastRefusal.value = null
    }

    /** Continues a saved conversation: its user and assistant turns become the model's history. */
    fun restoreMessages(messages: List<AgentMessage>) {
        clearMessages()
        _messages.value = messages
        messages.forEach { m ->
            when (m.role) {
                MessageRole.USER -> history.add(ChatMessage.User(m.content))
                MessageRole.ASSISTANT -> if (m.content.isNotBlank()) history.add(ChatMessage.Assistant(m.content))
                else -> Unit
            }
        }
    }

    fun approveToolCall() { approvalDeferred?.complete(true) }
    fun denyToolCall() { approvalDeferred?.complete(false) }

    fun cancel() {
        job?.cancel()
        approvalDeferred?.complete(false)
    }

    fun stopProcessing() = cancel()

    private suspend fun process(text: String, model: String, images: List<ImageContent> = emptyList()) {
        _isProcessing.value = true
        _error.value = null
        _lastRefusal.value = null
        addMessage(AgentMessage(role = MessageRole.USER, content = text,
            images = images.map { MessageImage(mediaType = it.mediaType, base64 = it.base64) }))
        try {
            val hook = hookRegistry?.fire(HookEvent.UserMessageSubmit, HookPayload(HookEvent.UserMessageSubmit, userMessage = text))
            if (hook is HookOutcome.Blocked) {
                _error.value = "Blocked by UserMessageSubmit hook: ${hook.reason}"
                return
            }
            if (autoSummarize && history.size >= AUTO_SUMMARIZE_AT) summarizeNow(model)
            history.add(ChatMessage.User(text, images))
            val grounding = groundingProvider?.invoke(text, GROUNDING_TOKEN_BUDGET)
            runLoop(model, listOfNotNull(recallFor(text, model), grounding?.takeIf { it.isNotBlank() })
                .joinToString("\n\n").ifEmpty { null })
        } catch (e: CancellationException) {
            _error.value = "Cancelled"
            throw e
        } catch (e: Exception) {
            _error.value = e.message ?: e::class.simpleName
        } finally {
            _pendingApproval.value = null
            _currentStreamText.value = ""
            _isProcessing.value = false
            checkpointSink?.checkpoint(++checkpointSeq, _messages.value)
        }
    }

    /** The recall block for [query] from older turns of the active conversation, or null. */
    private suspend fun recallFor(query: String, model: String): String? {
        val r = retriever ?: return null
        val conversationId = activeConversationId ?: return null
        val resident = _messages.value.map { it.id }.toSet()
        return r.recall(ConversationRetriever.RecallRequest(conversationId, query, resident, model = model))
            ?.blockText?.takeIf { it.isNotBlank() }
    }

    private suspend fun runLoop(model: String, recall: String? = null) {
        val activeProvider = provider ?: error("No AI provider selected")
        val agent = activeAgent
        val scoped = toolRegistry.scopedTo(agent)
        val registry: ToolRegistry = VerifyingToolRegistry(
            HookingToolRegistry(scoped, hookRegistry), selfVerifier, verifyFs, stagedReader, agent,
        ) { toolFor, summary -> currentCoroutineContext()[VerifyCollector]?.record(toolFor, summary) }
        var toolCallsUsed = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            val system = buildSystemPrompt().takeIf { it.isNotBlank() && contextBudget?.isDropped(SYSTEM_PROMPT_ID) != true }
            val prompt = system?.let { listOf(ChatMessage.System(it)) }.orEmpty() +
                recall?.let { listOf(ChatMessage.System(it)) }.orEmpty() + history
            var text = ""
            var refusal: ProviderRefusal? = null
            val calls = mutableListOf<ToolCallData>()
            _currentStreamText.value = ""
            activeProvider.chat(model, prompt, registry.toolDefinitions()).streamEvents().collect { event ->
                currentCoroutineContext().ensureActive()
                when (event) {
                    is StreamEvent.TextDelta -> {
                        text += event.delta
                        _currentStreamText.value = text
                        _streamEvents.emit(event)
                    }
                    is StreamEvent.ToolCallsComplete -> calls += event.toolCalls
                    is StreamEvent.Refusal -> refusal = event.refusal
                }
            }
            refusal?.let {
                _lastRefusal.value = it
                _streamEvents.emit(StreamEvent.Refusal(it))
                addMessage(AgentMessage(role = MessageRole.ASSISTANT, content = text.ifBlank { it.label }))
                return
            }
            val ids = calls.map { it.copy(id = it.id ?: "call_${java.util.UUID.randomUUID()}") }
            history.add(ChatMessage.Assistant(text, ids.takeIf { it.isNotEmpty() }))
            if (ids.isEmpty()) {
                addMessage(AgentMessage(role = MessageRole.ASSISTANT, content = text))
                leakedToolName(text, registry)?.let { leaked ->
                    if (degradationClaimed) _lastTurnDegradation.value = ToolIncapableTurn(model, leaked)
                    else addSystemNotice(toolIncapabilityNotice(leaked))
                }
                return
            }
            _streamEvents.emit(StreamEvent.ToolCallsComplete(ids))
            addMessage(AgentMessage(role = MessageRole.ASSISTANT, content = text, toolCalls = ids.map { it.toInfo() }))

            val outcomes = ids.mapIndexed { index, call ->
                when {
                    call.malformed -> {
                        toolCallsUsed++
                        ApprovalOutcome(index, call, false, "Error: the arguments of '${call.function.name}' were not valid JSON")
                    }
                    toolCallsUsed >= maxToolCalls ->
                        ApprovalOutcome(index, call, false, "Error: the tool-call budget of $maxToolCalls calls is spent")
                    else -> { toolCallsUsed++; decide(index, call, registry) }
                }
            }
            val executions = runToolCalls(outcomes.filter { it.approved }, registry).associateBy { it.index }
            for (outcome in outcomes) {
                val exec = executions[outcome.index]
                val result = exec?.let { e -> e.verifySummary?.let { "${e.result}\n\n$it" } ?: e.result }
                    ?: outcome.skipReason.orEmpty()
                history.add(ChatMessage.Tool(result, outcome.call.id, outcome.call.function.name))
                addMessage(AgentMessage(role = MessageRole.TOOL, content = result, toolName = outcome.call.function.name))
                markCall(outcome.call.id, if (exec == null) ToolCallStatus.DENIED else if (result.startsWith("Error")) ToolCallStatus.FAILED else ToolCallStatus.COMPLETED, result)
            }
            if (toolCallsUsed >= maxToolCalls && outcomes.none { it.approved }) return
        }
    }

    /** Approval for one call: free tools run, gated ones are refused in plan mode or wait for the user. */
    private suspend fun decide(index: Int, call: ToolCallData, registry: ToolRegistry): ApprovalOutcome {
        val name = call.function.name
        if (!registry.requiresApproval(name)) return ApprovalOutcome(index, call, true)
        if (planMode) {
            return ApprovalOutcome(index, call, false,
                "Plan mode: '$name' was not run. Describe the change instead of making it.")
        }
        val deferred = CompletableDeferred<Boolean>()
        approvalDeferred = deferred
        _pendingApproval.value = PendingApprovalInfo(name, call.function.arguments.mapValues { (_, v) ->
            (v as? JsonPrimitive)?.contentOrNull ?: v.toString()
        })
        val approved = try { deferred.await() } finally { _pendingApproval.value = null; approvalDeferred = null }
        return if (approved) ApprovalOutcome(index, call, true)
        else ApprovalOutcome(index, call, false, "The user denied '$name'.")
    }

    /** The name of a known tool that [text] spells out as a JSON call instead of calling it, or null. */
    private fun leakedToolName(text: String, registry: ToolRegistry): String? {
        val json = extractToolCallJson(text) ?: return null
        val known = registry.toolDefinitions().map { it.name }.toSet()
        return Regex("\"(?:name|tool)\"\\s*:\\s*\"([^\"]+)\"").findAll(json).map { it.groupValues[1] }.firstOrNull { it in known }
    }

    private fun addMessage(message: AgentMessage) { _messages.value = _messages.value + message }

    private fun markCall(id: String?, status: ToolCallStatus, result: String) {
        _messages.value = _messages.value.map { m ->
            if (m.toolCalls.none { it.id == id }) m
            else m.copy(toolCalls = m.toolCalls.map { if (it.id == id) it.copy(status = status, result = result) else it })
        }
    }

    private fun ToolCallData.toInfo() = ToolCallInfo(
        id = id!!,
        name = function.name,
        arguments = function.arguments.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() },
    )

    companion object {
        const val DEFAULT_MAX_TOOL_CALLS = 50
        const val DEFAULT_TOOL_TIMEOUT_MS = 120_000L
        const val MAX_TOOL_RESULT_CHARS = 20_000
        /** History length from which a turn first summarizes the older messages (when auto-summarize is on). */
        const val AUTO_SUMMARIZE_AT = 40
        const val SUMMARY_KEEP_RECENT = 10
        const val GROUNDING_TOKEN_BUDGET = 2_000
    }
}

/** Caps a tool result at [AgentLoop.MAX_TOOL_RESULT_CHARS], saying how much was cut. */
internal fun String.truncateToolResult(): String =
    if (length <= AgentLoop.MAX_TOOL_RESULT_CHARS) this
    else take(AgentLoop.MAX_TOOL_RESULT_CHARS) + "\n…[truncated: ${length - AgentLoop.MAX_TOOL_RESULT_CHARS} chars]"
