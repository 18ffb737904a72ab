package com.seldaro.ai.agent

import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.indexer.cosineSimilarity
import com.seldaro.ai.indexer.reciprocalRankFusion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Recalls earlier conversation turns that are relevant to a query, either within the current
 * conversation or across all conversations of a business.
 *
 * Semantic hits (cosine over stored message embeddings of the active model) and keyword hits
 * are merged with a recency ranking by reciprocal rank fusion, grouped into turns (a user
 * message plus the assistant message that answered it), deduplicated against near-identical
 * turns and against [RecallRequest.residentIds], and packed under a token budget.
 *
 * The returned block starts with [HEADER_PREFIX]; cross-session hits are tagged "(another chat)".
 * Returns null when nothing qualifies.
 */
class ConversationRetriever(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    /** Optional redaction applied to the rendered recall block. */
    private val redactor: (suspend (String) -> String)? = null,
) {
    /** Summary of the last recall run; null when the last run recalled nothing. */
    data class RecallTrace(
        val recalledTurns: Int,
        val usedSemantic: Boolean,
        val crossSession: Boolean,
    )

    private val _lastRecall = MutableStateFlow<RecallTrace?>(null)
    val lastRecall: StateFlow<RecallTrace?> = _lastRecall.asStateFlow()

    /** Clears the last recall trace. */
    fun resetLastRecall() {
        _lastRecall.value = null
    }

    /**
     * businessId is read only when crossSession is true.
     */
    data class RecallRequest(
        val conversationId: String,
        val query: String,
        /** Message ids already present in the live context (never recalled). */
        val residentIds: Set<String> = emptySet(),
        val budgetTokens: Int = DEFAULT_RECALL_BUDGET_TOKENS,
        val maxTurns: Int = DEFAULT_MAX_TURNS,
        val model: String = "gpt-4o",
        /** Search every conversation in [businessId], not only [conversationId]. */
        val crossSession: Boolean = false,
        val businessId: String = "",
    )

    /**
     * score is the best fused score among the turn's messages.
     */
    data class RecalledTurn(
        val turnId: String,
        val seq: Long,
        val conversationId: String,
        val userText: String,
        val assistantText: String,
        val score: Double,
    )

    data class RecallResult(
        val blockText: String,
        val turns: List<RecalledTurn>,
        val usedSemantic: Boolean,
        val crossSession: Boolean,
    )

    suspend fun recall(req: RecallRequest): RecallResult? {
        /**
         * A blank query returns before lastRecall is touched, so the previous trace stays in
         * place.
         */
        if (req.query.isBlank()) return null
        val scopeConversationId = if (req.crossSession) null else req.conversationId
        val scopeBusinessId = if (req.crossSession) req.businessId else null

        val embedded =
            runCatching {
                repository.listMessageEmbeddings(
                    conversationId = scopeConversationId,
                    businessId = scopeBusinessId,
                )
            }
                .getOrDefault(emptyList())
                .filterNot { it.messageId in req.residentIds }
        // Conversations that have embeddings in scope; cross-session keyword hits are limited to these.
        val scopeConversationIds = embedded.map { it.conversationId }.toHashSet()
        /**
         * A vector is kept only if it decodes and its length equals the stored dims. Otherwise it
         * is null and the message can still match by keyword.
         */
        val byId = HashMap<String, MsgMeta>(embedded.size)
        for (msg in embedded) {
            byId[msg.messageId] =
                MsgMeta(
                    id = msg.messageId,
                    conversationId = msg.conversationId,
                    turnId = msg.turnId,
                    seq = msg.seq,
                    role = msg.role,
                    content = msg.content,
                    vector =
                        runCatching { VectorCodec.decode(msg.vector) }
                            .getOrNull()
                            ?.takeIf { it.size == msg.dims.toInt() },
                )
        }

        // Signal 1: semantic ranking against the active embedding model.
        val provider = registry.active()
        val queryVector =
            if (provider == null) {
                null
            } else {
                // The query is cut to 2,000 characters before embedding. Any failure leaves
                // queryVector null, and recall runs on keyword and recency ranks alone.
                runCatching { provider.embed(listOf(req.query.take(2_000))).firstOrNull() }.getOrNull()
            }
        val usedSemantic = queryVector != null
        /**
         * Only vectors from the active provider's model with matching dimensions are compared, so
         * every cosine is taken within one embedding space.
         */
        val semanticIds =
            queryVector?.let { query ->
                embedded
                    .asSequence()
                    .filter { it.model == provider?.model }
                    .filter { it.dims.toInt() == query.size }
                    .mapNotNull { msg ->
                        val vector = byId[msg.messageId]?.vector ?: return@mapNotNull null
                        val score = cosineSimilarity(query, vector)
                        // Cross-session search uses a tighter cosine floor.
                        val minCosine = if (req.crossSession) CROSS_SESSION_MIN_COSINE else 0.25
                        if (score < minCosine) return@mapNotNull null
                        msg.messageId to score
                    }
                    .sortedByDescending { it.second }
                    .map { it.first }
                    .toList()
            }.orEmpty()

        // Signal 2: keyword search.
        val keywordHits = runCatching {
            // In cross-session mode conversationId is null, so the search spans everything. The
            // filter below then drops hits from conversations that have no embeddings for this
            // business.
            repository.searchConversationMessages(
                query = req.query,
                conversationId = scopeConversationId,
                limit = KEYWORD_LIMIT,
            )
        }.getOrDefault(emptyList())
            .filterNot { it.id in req.residentIds }
            // Cross-session: only keep hits from conversations in scope.
            .filter { !req.crossSession || it.conversationId in scopeConversationIds }
        /**
         * getOrPut keeps the embedded entry when one exists. Keyword-only messages get a null
         * vector, so they never take part in near-duplicate checks.
         */
        keywordHits.forEach { hit ->
            byId.getOrPut(hit.id) {
                MsgMeta(
                    id = hit.id,
                    conversationId = hit.conversationId,
                    turnId = hit.turnId,
                    seq = hit.seq,
                    role = hit.role,
                    content = hit.content,
                    vector = null,
                )
            }
        }
        val keywordIds = keywordHits.map { it.id }

        // Recency ranking over the matched messages only.
        val matchedIds = (semanticIds + keywordIds).toHashSet()
        /**
         * Recency ranks only messages already matched by a signal, so it reorders hits but never
         * adds new ones.
         */
        val recencyRanked =
            byId.values
                .asSequence()
                .filter { it.id in matchedIds }
                .sortedByDescending { it.seq }
                .map { it.id }
                .toList()

        val fused = reciprocalRankFusion(listOf(semanticIds, keywordIds, recencyRanked))
        if (fused.isEmpty()) {
            // The trace is cleared on every null result after this point, so a stale trace is not
            // reported.
            _lastRecall.value = null
            return null
        }

        // Keep the best fused score per turn (messages without a turn id stand alone).
        val bestPerTurn = LinkedHashMap<String, Double>()
        /**
         * Iterating in descending score order means each turn's first entry is already its best
         * score, and the LinkedHashMap keeps that order.
         */
        fused.entries.sortedByDescending { it.value }.forEach { (id, score) ->
            val meta = byId[id] ?: return@forEach
            val key = meta.turnId.ifBlank { id }
            if (bestPerTurn[key] == null || score > bestPerTurn[key]!!) bestPerTurn[key] = score
        }

        /**
         * Grouping over all known messages, not only fused ones, lets the unmatched partner of a
         * matched message fill out its turn, as long as that partner was loaded.
         */
        val turnMessages = byId.values.groupBy { it.turnId.ifBlank { it.id } }
        val selected = ArrayList<RecalledTurn>()
        val keptVectors = ArrayList<FloatArray>()
        var usedTokens = 0
        for ((turnId, score) in bestPerTurn.entries.sortedByDescending { it.value }) {
            if (selected.size >= req.maxTurns) break
            val messages = turnMessages[turnId].orEmpty()
            val user = messages.firstOrNull { it.role == "USER" }
            val assistant = messages.firstOrNull { it.role == "ASSISTANT" }
            val userText = user?.content?.let { truncateMiddle(it) }.orEmpty()
            val assistantText = assistant?.content?.let { truncateMiddle(it) }.orEmpty()
            // Turns whose messages are both blank after trimming are skipped and do not count
            // toward maxTurns.
            if (userText.isBlank() && assistantText.isBlank()) continue

            // Neighbor dedup: a turn that is a paraphrase of an already-kept one adds nothing.
            val repVector = user?.vector ?: assistant?.vector
            // Dedup compares only with vectors of turns already kept. A turn without a usable
            // vector is never treated as a duplicate.
            if (repVector != null) {
                val dup =
                    keptVectors.any { kept ->
                        kept.size == repVector.size && cosineSimilarity(kept, repVector) > NEAR_DUP_COSINE
                    }
                if (dup) continue
            }

            // The user message's seq and conversation are preferred. If neither message exists,
            // seq falls back to 0.
            val seq = (user ?: assistant)?.seq ?: 0L
            val messageConversationId = (user ?: assistant)?.conversationId ?: req.conversationId
            val crossSessionHit = req.crossSession && messageConversationId != req.conversationId
            val rendered = renderTurn(seq, userText, assistantText, crossSession = crossSessionHit)
            // Cost covers the rendered turn only. The header and blank-line separators are not
            // counted, so the final block can run slightly over budgetTokens.
            val cost = TokenEstimator.estimate(rendered, req.model)
            // The first turn is always admitted, even when it alone exceeds the budget. After
            // that, the loop stops at the first turn that does not fit, so smaller, lower-ranked
            // turns are not tried.
            if (usedTokens + cost > req.budgetTokens && selected.isNotEmpty()) break

            selected.add(
                RecalledTurn(
                    turnId = turnId,
                    seq = seq,
                    conversationId = messageConversationId,
                    userText = userText,
                    assistantText = assistantText,
                    score = score,
                ),
            )
            if (repVector != null) keptVectors.add(repVector)
            usedTokens += cost
        }
        if (selected.isEmpty()) {
            _lastRecall.value = null
            return null
        }

        /**
         * Turns are chosen by score but printed in ascending seq order. In cross-session mode, seq
         * values from different conversations are interleaved.
         */
        val ordered = selected.sortedBy { it.seq }
        val block =
            buildString {
                append(HEADER_PREFIX)
                append(ordered.size)
                // Example: three turns give "## RECALLED EARLIER CONTEXT (3 turns)" followed by a
                // blank line.
                append(if (ordered.size == 1) " turn)\n\n" else " turns)\n\n")
                ordered.forEach { turn ->
                    append(
                        renderTurn(
                            seq = turn.seq,
                            userText = turn.userText,
                            assistantText = turn.assistantText,
                            crossSession = req.crossSession && turn.conversationId != req.conversationId,
                        ),
                    )
                    append("\n\n")
                }
            }.trimEnd()

        // Redact the block when a redactor is set; on failure nothing is recalled.
        val finalBlock =
            if (redactor == null) {
                block
            } else {
                // If the redactor throws, nothing is recalled and the trace is cleared, so the
                // unredacted block is never returned.
                runCatching { redactor(block) }.getOrNull() ?: run {
                    _lastRecall.value = null
                    return null
                }
            }
        _lastRecall.value =
            RecallTrace(
                recalledTurns = ordered.size,
                usedSemantic = usedSemantic,
                crossSession = req.crossSession,
            )
        return RecallResult(
            blockText = finalBlock,
            turns = ordered,
            usedSemantic = usedSemantic,
            crossSession = req.crossSession,
        )
    }

    /** Returns the recalled block, or a fallback message when nothing was recalled. */
    suspend fun recallText(req: RecallRequest): String = recall(req)?.blockText
        ?: "No relevant earlier conversation found for that query."

    /**
     * vector is null for keyword-only hits and for vectors that failed to decode or had the wrong
     * size.
     */
    private data class MsgMeta(
        val id: String,
        val conversationId: String,
        val turnId: String,
        val seq: Long,
        val role: String,
        val content: String,
        val vector: FloatArray?,
    )

    private fun renderTurn(
        seq: Long,
        userText: String,
        assistantText: String,
        crossSession: Boolean,
    ): String = buildString {
        append("— turn @")
        append(seq)
        if (crossSession) append(" (another chat)")
        append('\n')
        if (userText.isNotBlank()) {
            append("USER: ")
            append(userText)
            append('\n')
        }
        if (assistantText.isNotBlank()) {
            append("ASSISTANT: ")
            append(assistantText)
        }
    }.trimEnd()

    /** Keeps the head and tail of very long messages. */
    private fun truncateMiddle(text: String): String {
        if (text.length <= PER_MESSAGE_CHARS) return text.trim()
        // Example: with PER_MESSAGE_CHARS 1,500, a long message keeps its first 1,000 and last 500
        // characters, joined by " … ".
        val head = text.take(PER_MESSAGE_CHARS * 2 / 3)
        val tail = text.takeLast(PER_MESSAGE_CHARS / 3)
        return (head + " … " + tail).trim()
    }

    companion object {
        const val HEADER_PREFIX = "## RECALLED EARLIER CONTEXT ("
        const val DEFAULT_RECALL_BUDGET_TOKENS = 6_000
        const val DEFAULT_MAX_TURNS = 6
        const val NEAR_DUP_COSINE = 0.92
        const val PER_MESSAGE_CHARS = 1_500
        const val KEYWORD_LIMIT = 20L
        /** Cosine floor for cross-session semantic hits. */
        const val CROSS_SESSION_MIN_COSINE = 0.45
    }
}
