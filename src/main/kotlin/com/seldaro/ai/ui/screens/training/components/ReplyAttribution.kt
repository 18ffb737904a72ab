package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.training.PromptMessage

/**
 * Attributes assistant replies to the local model that produced them, so that
 * only replies from a ratable model are offered for rating.
 */
object ReplyAttribution {
    const val PROVIDER_ID = "seldaro-local"

    /** Maximum number of preceding turns kept in a prompt. */
    const val MAX_PROMPT_TURNS = 20

    /**
     * Pure observer. Messages seen on the first observation are the pre-existing
     * baseline and are never attributed; a new assistant reply is attributed only
     * while the running [provider] is "seldaro-local" and [model] is ratable.
     */
    fun next(
        state: State,
        messages: List<AgentMessage>,
        provider: String,
        model: String,
        ratable: (String) -> Boolean,
    ): State {
        if (!state.primed) {
            // The first snapshot becomes the baseline, so history present at startup is never
            // attributed to the current model.
            return State(primed = true, seen = messages.mapTo(HashSet()) { it.id }, models = emptyMap())
        }
        val newOnes = messages.filterNot { it.id in state.seen }
        if (newOnes.isEmpty()) return state
        // Uses the provider and model running when the reply is first observed.
        val attributable = provider == PROVIDER_ID && model.isNotBlank() && ratable(model)
        val added = if (attributable) {
            newOnes
                .filter { it.role == MessageRole.ASSISTANT && it.content.isNotBlank() }
                .associate { it.id to model }
        } else {
            emptyMap()
        }
        // Every new id joins seen even when not attributable, so a reply seen under another
        // provider never gets attributed after a switch.
        return state.copy(seen = state.seen + newOnes.map { it.id }, models = state.models + added)
    }

    /** The recent non-tool, non-blank conversation turns preceding [reply]. */
    fun promptFor(messages: List<AgentMessage>, reply: AgentMessage): List<PromptMessage> {
        val idx = messages.indexOfFirst { it.id == reply.id }
        // -1 means the reply is absent and 0 means nothing precedes it; both give an empty prompt.
        if (idx <= 0) return emptyList()
        return messages.subList(0, idx)
            .filter { it.role != MessageRole.TOOL && it.content.isNotBlank() }
            .takeLast(MAX_PROMPT_TURNS)
            .map { PromptMessage(role = it.role.name.lowercase(), content = it.content) }
    }

    /**
     * Splits a chat id of the form "@<target>/<id>" into (target, id). Anything
     * else, or a form with an empty part, yields (null, [chatId]).
     */
    fun split(chatId: String): Pair<String?, String> =
        if (!chatId.startsWith("@")) {
            null to chatId
        } else {
            val channel = chatId.substringAfter('@').substringBefore('/')
            // "@a/b/c" yields ("a", "b/c"); "@a" has no slash, so the id is returned unsplit.
            val peer = chatId.substringAfter('/', "")
            if (channel.isNotEmpty() && peer.isNotEmpty()) channel to peer else null to chatId
        }

    data class State(
        val primed: Boolean = false,
        val seen: Set<String> = emptySet(),
        /** assistant message id → model id, for replies that are ratable. */
        val models: Map<String, String> = emptyMap(),
    )
}
