/*
 * Models each edit to a TrainingSpecDraft as a small immutable value, one data class per change,
 * grouped by wizard step and holding only that change's data. Being sealed, a when over
 * WizardAction can cover every case without an else branch.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Every edit the wizard understands, one action per change to a [TrainingSpecDraft].
 */
sealed interface WizardAction {
    data class SetName(val name: String) : WizardAction
    data class SetDescription(val description: String?) : WizardAction

    // --- S1: base checkpoint ---
    data class SetBackend(val backend: String?) : WizardAction
    /**
     * Revision defaults to null, so a repo can be set alone, while PinRevision carries only a
     * revision.
     */
    data class SetHfBase(val repo: String, val revision: String? = null) : WizardAction
    data class PinRevision(val revision: String) : WizardAction
    data class SetPathBase(val path: String) : WizardAction
    data class SetRegistryBase(val id: String) : WizardAction
    data class SetInitAdapter(val id: String?) : WizardAction

    // --- S2: dataset ---
    data class SetDatasetFormat(val format: String) : WizardAction
    data class SetTrainRef(val ref: JsonObject) : WizardAction
    /**
     * Unlike SetTrainRef, this reference is nullable.
     */
    data class SetEvalRef(val ref: JsonObject?) : WizardAction
    /** Alpaca-style column mapping for the dataset. */
    data class SetAlpacaColumns(val instruction: String?, val input: String?, val output: String?) : WizardAction

    // --- S3: approach ---
    data class SetObjective(val objective: String) : WizardAction
    data class SetAdapter(val adapter: String) : WizardAction
    data class SetAllowExperimental(val allow: Boolean) : WizardAction
    data class SetPreset(val preset: String?) : WizardAction

    // --- S4: hyperparameters ---
    data class SetField(val pointer: String, val value: JsonElement?) : WizardAction

    // --- S5: output & publish ---
    data class SetModelName(val name: String?) : WizardAction
    data class SetDisplayName(val name: String?) : WizardAction
    /**
     * One action covers both directions, with on telling whether the artifact is switched on or
     * off.
     */
    data class ToggleArtifact(val artifact: String, val on: Boolean) : WizardAction
    data class SetKeepMerged(val keep: Boolean) : WizardAction
    data class SetRegister(val register: Boolean) : WizardAction
    /**
     * Carries the whole prompt list, not a single prompt.
     */
    data class SetSamplePrompts(val prompts: List<String>) : WizardAction

    // --- Lineage ---
    data class SetLineage(val parentJob: String?, val parentModel: String?) : WizardAction

    /** Replace the whole draft. */
    data class ReplaceSpec(val draft: TrainingSpecDraft) : WizardAction
}
