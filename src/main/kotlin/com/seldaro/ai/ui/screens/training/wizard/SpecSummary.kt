/*
 * Turns a training spec draft into ordered label/value pairs for the step 7 summary. Each field is
 * read through SpecLenses and formatted with WizardLabels. Unset fields fall back to placeholder
 * text, so the list always has seven rows, even for a partly filled draft.
 */
package com.seldaro.ai.ui.screens.training.wizard

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.viewmodel.TrainingWizardReducer
import com.seldaro.ai.viewmodel.WizardLabels
import com.seldaro.ai.viewmodel.WizardOptions
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ── step 7 summary ────────────────────────────────────────────────────────────

object SpecSummary {
    fun lines(draft: TrainingSpecDraft): List<Pair<String, String>> {
        // Primitive content of a key, or null when absent or not a primitive.
        fun str(o: JsonObject?, k: String): String? = (o?.get(k) as? JsonPrimitive)?.content

        val base = draft.get(SpecLenses.BASE_MODEL)
        // For a Hugging Face base, the revision is cut to 12 characters. With no revision, repo
        // org/m shows as "org/m @ main (unpinned)".
        val baseText = when (str(base, "source")) {
            "path" -> "folder ${str(base, "path")}"
            "hf" -> "${str(base, "repo")} @ " +
                (str(base, "revision")?.take(12) ?: "main (unpinned)")
            "registry" -> "registry ${str(base, "id")}"
            else -> "not chosen"
        }
        val train = draft.get(SpecLenses.DATASET_TRAIN)
        // A known source whose key is missing also yields null, so it shows as "not chosen".
        val dataText = when (str(train, "source")) {
            "path" -> str(train, "path")
            "hf" -> "hf ${str(train, "repo")}"
            "dataset" -> str(train, "id")
            else -> null
        } ?: "not chosen"
        val format = draft.get(SpecLenses.DATASET_FORMAT)?.let(WizardLabels::format) ?: "format not set"
        // Method joins the uppercased objective and the adapter label with " · ", leaving out
        // whichever is unset, and shows "not chosen" when both are unset. Preset shows "balanced"
        // when no preset is set.
        return listOf(
            "Name" to (draft.get(SpecLenses.NAME) ?: "—"),
            "Base" to baseText,
            "Data" to "$dataText ($format)",
            "Method" to listOfNotNull(
                draft.get(SpecLenses.OBJECTIVE)?.uppercase(),
                draft.get(SpecLenses.ADAPTER)?.let(WizardLabels::adapter),
            ).joinToString(" · ").ifEmpty { "not chosen" },
            "Backend" to WizardLabels.backend(WizardOptions.requestedBackend(draft)),
            "Preset" to WizardLabels.preset(draft.get(SpecLenses.PRESET) ?: "balanced"),
            "Artifacts" to TrainingWizardReducer.effectiveArtifacts(draft).joinToString(", "),
        )
    }
}
