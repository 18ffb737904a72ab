/*
 * Maps a LocalModelRecord's origin, status, verification and kind to display labels. Status and
 * verification also carry an AiStatus tone, or null when no badge should show. It also filters the
 * listed records and decides chat eligibility, reading only the record passed in.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelOrigin
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.ui.components.AiStatus

/** Record badges/labels. */
object RegistryBadges {
    /**
     * This when has no else branch and covers every ModelOrigin, so adding an origin means adding
     * a label here.
     */
    fun origin(r: LocalModelRecord): String = when (r.origin) {
        ModelOrigin.CATALOG -> "Catalog"
        ModelOrigin.HF -> "Hugging Face"
        ModelOrigin.DIRECT -> "Downloaded"
        ModelOrigin.IMPORT_COPY -> "Imported"
        ModelOrigin.IMPORT_REF -> "Referenced"
        ModelOrigin.TRAINED -> "Trained"
        ModelOrigin.CONVERTED -> "Converted"
    }

    /** The non-available status badge (or null for AVAILABLE). */
    fun status(r: LocalModelRecord): Pair<String, AiStatus>? = when (r.status) {
        ModelStatus.AVAILABLE -> null
        ModelStatus.HASHING -> "Hashing" to AiStatus.Info
        ModelStatus.MISSING -> "Missing" to AiStatus.Danger
        ModelStatus.CHANGED -> "Changed" to AiStatus.Warning
    }

    /**
     * Known strings get fixed labels, "n/a" and null give no badge, and any other value is shown
     * verbatim with a Neutral tone.
     */
    fun verification(r: LocalModelRecord): Pair<String, AiStatus>? = when (r.verification) {
        "passed" -> "verified" to AiStatus.Success
        "skipped" -> "verification skipped" to AiStatus.Warning
        "gate_failed" -> "eval gate failed" to AiStatus.Danger
        "n/a" -> null
        null -> null
        else -> r.verification to AiStatus.Neutral
    }

    /**
     * This when also has no else branch, so every ModelKind needs a label.
     */
    fun kind(r: LocalModelRecord): String = when (r.kind) {
        ModelKind.MODEL -> "model"
        ModelKind.ADAPTER_GGUF -> "LoRA adapter"
        ModelKind.MERGED_HF -> "HF weights"
        // PEFT and MLX adapters share one label.
        ModelKind.ADAPTER_PEFT, ModelKind.ADAPTER_MLX -> "training adapter"
    }

    /** The visible list — catalog suggestions are omitted. */
    fun listed(records: List<LocalModelRecord>): List<LocalModelRecord> = records.filter { it.origin != ModelOrigin.CATALOG }

    /** A model can open in chat when it is an available runnable GGUF or GGUF adapter that is not an embedder. */
    fun chattable(r: LocalModelRecord): Boolean =
        r.status == ModelStatus.AVAILABLE && (r.isRunnableGguf() || r.kind == ModelKind.ADAPTER_GGUF) && r.task != "embedding"
}
