/*
 * Maps each wizard action onto the training spec draft, returning a draft built by lens writes on
 * the incoming one. Payloads are normalized before writing: strings are trimmed, and blank
 * optional text, an all-blank column set or an empty prompt list is passed as null. Base-model
 * actions write a whole new base object, so switching source leaves no fields from the previous
 * source. Backend and artifact changes carry cross-field rules, and artifact edits read through
 * effectiveArtifacts so an unset list is edited starting from the default.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Turns wizard actions into spec drafts. Pure: reduce(draft, action) → draft. */
object TrainingWizardReducer {

    /**
     * ReplaceSpec returns the supplied draft and discards the current one entirely. SetField
     * writes any value at a raw pointer and skips the per-action normalization.
     */
    fun reduce(draft: TrainingSpecDraft, action: WizardAction): TrainingSpecDraft = when (action) {
        is WizardAction.ReplaceSpec -> action.draft
        is WizardAction.SetName -> draft.with(SpecLenses.NAME, action.name)
        is WizardAction.SetDescription -> draft.with(SpecLenses.DESCRIPTION, action.description?.takeIf { it.isNotBlank() })
        is WizardAction.SetBackend -> {
            val previous = draft.get(SpecLenses.BACKEND)
            // Re-selecting the current backend returns the draft as is, so repeated selection
            // never rewrites the accelerator flag.
            if (previous == action.backend) {
                draft
            } else {
                var next = draft.with(SpecLenses.BACKEND, action.backend)
                // Example: going from "hf-cpu" to another backend with the flag still false
                // removes it. If the flag was changed to true while on CPU, it stays.
                when {
                    // The CPU backend cannot have an accelerator.
                    action.backend == "hf-cpu" -> next = next.with(SpecLenses.REQUIRE_ACCELERATOR, false)
                    // Leaving CPU: drop the forced-off value, unless something
                    // other than false was chosen meanwhile.
                    previous == "hf-cpu" && next.get(SpecLenses.REQUIRE_ACCELERATOR) == false ->
                        next = next.without(SpecLenses.REQUIRE_ACCELERATOR.pointer)
                }
                next
            }
        }
        is WizardAction.SetHfBase -> draft.with(
            SpecLenses.BASE_MODEL,
            obj(
                "source" to JsonPrimitive("hf"),
                "repo" to JsonPrimitive(action.repo.trim()),
                "revision" to action.revision?.trim()?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
            ),
        )
        is WizardAction.PinRevision -> if (draft.get(SpecLenses.BASE_SOURCE) == "hf") {
            // Only hf-sourced bases take a pinned revision. For path or registry bases the draft
            // is returned unchanged, since their objects carry no revision field.
            draft.with(SpecLenses.BASE_REVISION, action.revision)
        } else draft
        is WizardAction.SetPathBase -> draft.with(
            SpecLenses.BASE_MODEL,
            obj("source" to JsonPrimitive("path"), "path" to JsonPrimitive(action.path.trim())),
        )
        is WizardAction.SetRegistryBase -> draft.with(
            SpecLenses.BASE_MODEL,
            obj("source" to JsonPrimitive("registry"), "id" to JsonPrimitive(action.id)),
        )
        is WizardAction.SetInitAdapter -> draft.with(
            SpecLenses.INIT_ADAPTER,
            action.id?.let { obj("source" to JsonPrimitive("registry"), "id" to JsonPrimitive(it)) },
        )
        is WizardAction.SetDatasetFormat -> draft.with(SpecLenses.DATASET_FORMAT, action.format)
        is WizardAction.SetTrainRef -> draft.with(SpecLenses.DATASET_TRAIN, action.ref)
        is WizardAction.SetEvalRef -> draft.with(SpecLenses.DATASET_EVAL, action.ref)
        is WizardAction.SetAlpacaColumns -> {
            // obj drops null entries, so a blank column name leaves its key out of the object.
            val columns = obj(
                "instruction" to action.instruction?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
                "input" to action.input?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
                "output" to action.output?.takeIf { it.isNotBlank() }?.let(::JsonPrimitive),
            )
            // When all three columns are blank the object is empty, and null is written in its
            // place.
            draft.with(SpecLenses.ALPACA_COLUMNS, columns.takeIf { it.isNotEmpty() })
        }
        is WizardAction.SetObjective -> draft.with(SpecLenses.OBJECTIVE, action.objective)
        is WizardAction.SetAdapter -> draft.with(SpecLenses.ADAPTER, action.adapter)
        is WizardAction.SetAllowExperimental -> draft.with(
            SpecLenses.ALLOW_EXPERIMENTAL,
            if (action.allow) true else null,
        )
        is WizardAction.SetPreset -> draft.with(SpecLenses.PRESET, action.preset)
        is WizardAction.SetField -> draft.with(action.pointer, action.value)
        is WizardAction.SetModelName -> draft.with(SpecLenses.MODEL_NAME, action.name?.takeIf { it.isNotBlank() })
        is WizardAction.SetDisplayName -> draft.with(SpecLenses.DISPLAY_NAME, action.name?.takeIf { it.isNotBlank() })
        is WizardAction.ToggleArtifact -> toggleArtifact(draft, action.artifact, action.on)
        is WizardAction.SetKeepMerged -> toggleArtifact(draft, "merged_hf", action.keep)
        is WizardAction.SetRegister -> draft.with(SpecLenses.REGISTER, action.register)
        is WizardAction.SetSamplePrompts -> {
            // Each non-blank prompt becomes a one-message conversation: an array holding a single
            // user-role object. Example: ["  hi ", ""] gives [[{"role":"user","content":"hi"}]].
            val prompts = action.prompts.map { it.trim() }.filter { it.isNotEmpty() }
                .map { text ->
                    JsonArray(listOf(obj("role" to JsonPrimitive("user"), "content" to JsonPrimitive(text))))
                }
            // If every prompt was blank, null is written rather than an empty array.
            draft.with(SpecLenses.SAMPLE_PROMPTS, prompts.takeIf { it.isNotEmpty() }?.let(::JsonArray))
        }
        is WizardAction.SetLineage -> draft
            .with(SpecLenses.PARENT_JOB, action.parentJob)
            .with(SpecLenses.PARENT_MODEL, action.parentModel)
    }

    /** The current artifact list, materializing the schema default when unset. */
    fun effectiveArtifacts(draft: TrainingSpecDraft): List<String> =
        draft.get(SpecLenses.ARTIFACTS) ?: SpecValues.Defaults.ARTIFACTS

    /** Canonical-order list edit: preserves members the UI doesn't know about. */
    private fun toggleArtifact(draft: TrainingSpecDraft, artifact: String, on: Boolean): TrainingSpecDraft {
        // Falls back to the default list when nothing is stored, so toggles start from what the
        // schema would use.
        val current = effectiveArtifacts(draft)
        // Already in the requested state and explicitly stored: nothing to do.
        if ((artifact in current) == on && draft.get(SpecLenses.ARTIFACTS) != null) {
            // The stored-list check forces a write when the list is only the default. Toggling
            // into the state the default already has therefore still materializes the list.
            return draft
        }
        // Illustration: with canonical [a, b, c] and current [c, x], turning on a yields [a, c,
        // x], where the unknown x is moved after the canonical kinds.
        val next = if (on) {
            // Canonical kinds keep their canonical order; unknown members follow.
            SpecValues.ARTIFACTS.filter { it in current || it == artifact } +
                current.filter { it !in SpecValues.ARTIFACTS }
        } else {
            // Removes every occurrence of the named artifact, whether or not it is a canonical
            // kind.
            current.filter { it != artifact }
        }
        // Writing the same stored list back is a no-op; skip it.
        return if (next == current && draft.get(SpecLenses.ARTIFACTS) != null) draft
        else draft.with(SpecLenses.ARTIFACTS, next)
    }

    /**
     * Pairs whose value is null are omitted, so optional keys are left out rather than written as
     * JSON null. With duplicate keys, toMap keeps the last one.
     */
    private fun obj(vararg pairs: Pair<String, JsonElement?>): JsonObject =
        JsonObject(pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
}
