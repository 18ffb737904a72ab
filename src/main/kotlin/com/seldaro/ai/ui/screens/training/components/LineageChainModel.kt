package com.seldaro.ai.ui.screens.training.components

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelOrigin
import com.seldaro.ai.viewmodel.WizardFormat

/** Pure lineage-chain traversal — walks `LineageInfo.parentModelId` edges back to
 *  a root, no platform types. */
@StabilityInferred(parameters = 1)
object LineageChainModel {

    /** Bound on the walk so a malformed (cyclic / absurdly deep) registry chain can never
     *  loop forever. */
    const val MAX_DEPTH: Int = 16

    /** Walk the parent chain of [id] in the in-memory [records] set, returning the
     *  chain ROOT FIRST (the child last). Resolution is by `id` or any alias. The walk is
     *  cycle-guarded and depth-bounded. A child whose `parentModelId` is unset but whose
     *  `baseRef` is `hf:<id>` points at an external (Hugging Face) base — surfaced as a
     *  synthetic root node so the chain shows the off-device origin instead of stopping. */
    fun walk(records: List<LocalModelRecord>, id: String): List<LineageNode> {
        val byId = records.associateBy { it.id }
        // If two records share an alias, the later one wins; exact ids still take precedence at
        // lookup.
        val byAlias = buildMap { records.forEach { r -> r.aliases.forEach { put(it, r) } } }
        val seen = HashSet<String>()
        // Collect child-first, then reverse for a root-first display order.
        val child = ArrayList<LineageNode>()
        var currentId: String? = id
        // A revisited id makes seen.add return false, which ends a cycle; at most 16 hops are
        // collected.
        while (currentId != null && seen.add(currentId) && child.size < MAX_DEPTH) {
            val record = byId[currentId] ?: byAlias[currentId]
            // An unresolved id still yields a node with a null record, and the walk ends there.
            child.add(LineageNode(id = currentId, record = record))
            val parent = record?.lineage?.parentModelId
            // Advance to a local parent if set; else, if this hop touched an external HF
            // base (baseRef `hf:<id>`), record it as a synthetic terminal root and stop.
            currentId = parent
            if (currentId == null && record != null) {
                val baseRef = record.lineage?.baseRef
                if (baseRef != null && baseRef.startsWith("hf:")) {
                    // This is added only when there is no local parent, so the null currentId also
                    // ends the loop.
                    child.add(LineageNode(id = baseRef, record = null, baseRef = baseRef))
                }
            }
        }
        // Example: C with parent B, where B's baseRef is hf:x, gives [hf:x, B, C].
        return child.reversed()
    }

    /** A human one-liner summarising [record]'s lineage:
     *  `converted from X · job <jobId> · eval Δ vs base · N rated`. The eval delta and
     *  rated count come from the optional [facts]; absent signals are omitted. Returns
     *  null when there is no lineage at all. */
    fun line(record: LocalModelRecord, facts: LineageFacts? = null): String? {
        val lineage = record.lineage
        if (lineage == null || lineage.isEmpty) return null
        // A local parent wins; baseRef shows only when parentModelId is unset.
        val parent = lineage.parentModelId ?: lineage.baseRef
        val verb = when (record.origin) {
            ModelOrigin.CONVERTED -> "converted from"
            else -> "trained from"
        }
        val parts = buildList {
            if (parent != null) add("$verb $parent")
            lineage.jobId?.let { add("job $it") }
            WizardFormat.deltaPct(facts?.evalLoss, facts?.baselineEvalLoss)?.let { add("eval $it vs base") }
            // A zero count is left out like a missing one.
            facts?.feedbackCount?.takeIf { it > 0 }?.let { add("$it rated") }
        }
        // With every signal absent this returns null rather than an empty string.
        return parts.joinToString(" · ").ifEmpty { null }
    }
}
