package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Exposes the live prompt budget: the system prompt, every message and
 * every retrieved chunk, each with a token estimate.
 *
 *  - Pin specific items so they are kept in the assembled context.
 *  - Drop items to exclude them from the next call (without deleting
 *    them from the chat history).
 *
 * The budget is a single [StateFlow] of [ContextBudgetSnapshot], rebuilt
 * inside [rebuild] whenever the bound flows or the pin / drop sets change.
 * Pin / drop state is tracked by stable [ContextBudgetEntry.refId].
 *
 * Token estimates come from [TokenEstimator].
 */
class ContextBudget(
    /** Provides the current system prompt for the budget snapshot. */
    private val systemPromptProvider: () -> String
) {

    private val _snapshot = MutableStateFlow(ContextBudgetSnapshot.EMPTY)
    val snapshot: StateFlow<ContextBudgetSnapshot> = _snapshot.asStateFlow()

    /** ids that the user has pinned (keep in context no matter what). */
    private val pinned = mutableSetOf<String>()
    /** ids the user has manually excluded from the next call. */
    private val dropped = mutableSetOf<String>()

    private var lastMessages: List<AgentMessage> = emptyList()
    private var lastModelId: String = ""

    /**
     * Wire the budget to the upstream state flows; every change of the
     * messages or the selected model rebuilds the snapshot.
     */
    fun bind(
        scope: CoroutineScope,
        messagesFlow: StateFlow<List<AgentMessage>>,
        selectedModelFlow: StateFlow<String>
    ) {
        // Both inputs are StateFlows, so combine emits at once with their current values and the
        // snapshot is built as soon as the collector starts. The work happens in the transform;
        // the empty onEach only gives launchIn something to collect.
        combine(
            messagesFlow,
            selectedModelFlow
        ) { messages, modelId ->
            lastMessages = messages
            // The latest values are kept so pin, drop and reset can rebuild without a new emission
            // from the flows.
            lastModelId = modelId
            rebuild()
        }.onEach { }
            .launchIn(scope)
    }

    /** Pin an entry; a pinned entry is no longer dropped. */
    fun pin(refId: String) {
        // Pinned and dropped are mutually exclusive: adding an id to one set removes it from the
        // other. A rebuild runs only when the set actually changed.
        if (pinned.add(refId)) {
            dropped.remove(refId)
            rebuild()
        }
    }

    fun unpin(refId: String) {
        if (pinned.remove(refId)) rebuild()
    }

    fun togglePin(refId: String) {
        if (refId in pinned) unpin(refId) else pin(refId)
    }

    /** Drop an entry from the next prompt. */
    fun drop(refId: String) {
        if (dropped.add(refId)) {
            pinned.remove(refId)
            rebuild()
        }
    }

    fun restore(refId: String) {
        if (dropped.remove(refId)) rebuild()
    }

    /** Drop every entry of the current snapshot that isn't pinned. */
    fun clearUnpinned() {
        // Works from the last published snapshot, so only ids that were already listed there get
        // dropped. Re-adding an id that is already dropped is harmless because it is a set.
        val toRemove = _snapshot.value.let { snap ->
            buildList {
                snap.systemPrompt?.takeIf { !it.pinned }?.let { add(it.refId) }
                snap.messages.filter { !it.pinned }.forEach { add(it.refId) }
                snap.retrievedChunks.filter { !it.pinned }.forEach { add(it.refId) }
            }
        }
        // Skips a rebuild that would publish an identical snapshot.
        if (toRemove.isEmpty()) return
        dropped.addAll(toRemove)
        rebuild()
    }

    fun isPinned(refId: String): Boolean = refId in pinned
    fun isDropped(refId: String): Boolean = refId in dropped

    /** Copy of the pinned ids. */
    fun pinnedIds(): Set<String> = pinned.toSet()

    /** Copy of the dropped ids. */
    fun droppedIds(): Set<String> = dropped.toSet()

    /** Clears pins, drops and the known messages, then rebuilds. */
    fun reset() {
        pinned.clear()
        dropped.clear()
        // The model id is kept, so the context window size survives a reset.
        lastMessages = emptyList()
        rebuild()
    }

    private fun rebuild() {
        // A failing provider counts as an empty prompt, which yields no system entry at all.
        val systemPrompt = runCatching { systemPromptProvider() }.getOrDefault("")
        // An unknown id, including "" before bind, falls back to a 200,000-token window.
        val context = ModelRegistry.get(lastModelId)?.contextWindowTokens ?: DEFAULT_CONTEXT_LIMIT

        val systemEntry: ContextBudgetEntry? = if (systemPrompt.isNotEmpty()) {
            val tokens = TokenEstimator.estimate(systemPrompt, lastModelId)
            ContextBudgetEntry(
                refId = SYSTEM_PROMPT_ID,
                section = ContextBudgetSection.SYSTEM_PROMPT,
                role = MessageRole.SYSTEM,
                title = "System prompt",
                preview = systemPrompt.take(80).trim().ifEmpty { "(empty)" },
                tokens = tokens,
                pinned = SYSTEM_PROMPT_ID in pinned,
                dropped = SYSTEM_PROMPT_ID in dropped
            )
        } else null

        val messageEntries = mutableListOf<ContextBudgetEntry>()
        val chunkEntries = mutableListOf<ContextBudgetEntry>()
        for (msg in lastMessages) {
            // Tool messages from retrieval tools become chunk entries so
            // the user can pin / drop the *retrieved* content separately
            // from the conversational messages around it.
            val looksLikeRetrieval = msg.role == MessageRole.TOOL &&
                msg.toolName?.let { it in RETRIEVAL_TOOL_NAMES } == true

            val entry = ContextBudgetEntry(
                refId = msg.id,
                section =
                    if (looksLikeRetrieval) ContextBudgetSection.RETRIEVED_CHUNK
                    else ContextBudgetSection.MESSAGE,
                role = msg.role,
                title = buildTitle(msg),
                preview = buildPreview(msg),
                tokens = estimateAgentMessageTokens(msg, lastModelId),
                pinned = msg.id in pinned,
                dropped = msg.id in dropped,
                source = if (looksLikeRetrieval) extractSource(msg) else null
            )
            // Each section keeps the order of the chat history.
            if (looksLikeRetrieval) chunkEntries.add(entry) else messageEntries.add(entry)
        }

        // Dropped entries stay listed but are not counted; pinning does not change the total.
        // Example: a 500-token system prompt, messages of 900 and 300 with the 300 dropped, and an
        // 800-token chunk give 2,200.
        val totalTokens =
            (systemEntry?.takeIf { !it.dropped }?.tokens ?: 0) +
                messageEntries.filterNot { it.dropped }.sumOf { it.tokens } +
                chunkEntries.filterNot { it.dropped }.sumOf { it.tokens }

        _snapshot.value = ContextBudgetSnapshot(
            modelId = lastModelId,
            limitTokens = context,
            usedTokens = totalTokens,
            systemPrompt = systemEntry,
            messages = messageEntries,
            retrievedChunks = chunkEntries
        )
    }

    private fun buildTitle(msg: AgentMessage): String = when (msg.role) {
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
        MessageRole.SYSTEM -> "system"
        MessageRole.TOOL -> msg.toolName?.let { "tool · $it" } ?: "tool"
    }

    private fun buildPreview(msg: AgentMessage): String {
        // An assistant message holding only tool calls previews as, for example, "→ search, →
        // fetch".
        val text = msg.content.ifEmpty {
            if (msg.role == MessageRole.ASSISTANT && msg.toolCalls.isNotEmpty()) {
                msg.toolCalls.joinToString(", ") { "→ ${it.name}" }
            } else "(empty)"
        }
        // Lines are joined with spaces and cut to 60 characters. The final trim can leave fewer
        // than 60.
        return text
            .lineSequence()
            .joinToString(" ") { it.trim() }
            .take(60)
            .trim()
    }

    private fun extractSource(msg: AgentMessage): String? {
        // Best effort: the source is the first word of the first line.
        val firstLine = msg.content.lineSequence().firstOrNull()?.trim().orEmpty()
        if (firstLine.isEmpty()) return null
        // Cut at the first space or tab.
        val cut = firstLine.indexOfFirst { it == ' ' || it == '\t' }
        val candidate = if (cut > 0) firstLine.take(cut) else firstLine
        return candidate.take(80).ifEmpty { null }
    }

    private fun estimateAgentMessageTokens(msg: AgentMessage, modelId: String): Int {
        val chatMsg: ChatMessage = when (msg.role) {
            MessageRole.USER -> ChatMessage.User(msg.content)
            MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
            MessageRole.SYSTEM -> ChatMessage.System(msg.content)
            MessageRole.TOOL -> ChatMessage.Tool(
                content = msg.content,
                toolName = msg.toolName
            )
        }
        // Each message is estimated on its own, so the total is a sum of single-message estimates.
        return TokenEstimator.estimateMessages(listOf(chatMsg), modelId)
    }
}
