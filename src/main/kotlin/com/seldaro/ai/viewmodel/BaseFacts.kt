package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * Resolves the hardware-relevant facts about the draft's chosen *source model*.
 *
 * The draft's `base.source` (spec.base.source) says where the model comes from and the id field
 * names it: `hf` → Spec.base.repo, `registry` → Spec.base.id. [of] returns its parameter count and
 * architecture hints (`TrainableBase`) when resolvable, else null.
 *
 * The resolution is pure and synchronous: the builtin list comes from [TrainableBaseCatalog], the
 * registry count from the caller's snapshot. Nothing is fabricated: a record without a paramCount
 * does not resolve, and neither does an unknown repo/id.
 */
object BaseFacts {
    /**
     * A resolved base's facts: parameter count + architecture hints. [gated] is null for
     * registry records.
     */
    data class Facts(
        val paramCount: Long,
        val arch: com.seldaro.ai.training.ArchHints,
        val gated: Boolean?,
    )

    /**
     * Yields null when the source is absent or not "hf"/"registry", when the repo or id is
     * missing, or when nothing matches. Reads only the draft and the given snapshot.
     */
    fun of(
        draft: TrainingSpecDraft,
        registry: List<LocalModelRecord>,
    ): Facts? =
        when (draft.get(SpecLenses.BASE_SOURCE)) {
            "hf" -> {
                // Builtin list holds repo + params + arch together.
                val repo = draft.get(SpecLenses.BASE_REPO)
                // A missing repo skips the catalog lookup and resolves to null.
                val modelInfo = repo?.let { TrainableBaseCatalog.byRepo(it) }
                modelInfo?.let { Facts(it.paramCount, it.archHints, it.gated) }
            }
            "registry" -> {
                // Registry records supply only paramCount; arch is defaulted and gated is null.
                // null paramCount → null (no guess).
                val id = draft.get(SpecLenses.BASE_ID)
                // Matches either the record's id or any of its aliases. If several records match,
                // the first in list order wins.
                val rec = id?.let { ident -> registry.firstOrNull { it.id == ident || ident in it.aliases } }
                // A matching record without a paramCount still yields null. The arch hints keep
                // their defaults.
                rec?.paramCount?.let { Facts(paramCount = it, arch = com.seldaro.ai.training.ArchHints(), gated = null) }
            }
            else -> null
        }

    /** Record kinds that are trainable bases (MERGED_HF). */
    fun registryBases(records: List<LocalModelRecord>): List<LocalModelRecord> = records.filter { it.kind == ModelKind.MERGED_HF }

    /** Record kinds that are adapters (PEFT/MLX). */
    fun registryAdapters(records: List<LocalModelRecord>): List<LocalModelRecord> =
        records.filter { it.kind == ModelKind.ADAPTER_PEFT || it.kind == ModelKind.ADAPTER_MLX }
}
