/*
 * Decides whether the user may leave one wizard step by checking the draft spec and, where needed,
 * the host capability report, then wraps the blocking message (or null) in a StepGate. OPEN_SPEC,
 * SETTINGS and REVIEW never block. Each of the other steps blocks on its first unset choice.
 * METHOD and OUTPUT take their blocking text from the reason on the matching WizardOptions entry.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * Per-step gating rules: a non-null reason in the returned [StepGate] explains what is still missing
 * or unavailable for that step.
 */
object WizardGates {

    fun gate(step: WizardStep, draft: TrainingSpecDraft, report: CapabilityReport?): StepGate {
        val reason = when (step) {
            WizardStep.OPEN_SPEC -> null
            WizardStep.WHERE -> {
                val requireAccel = WizardOptions.requireAccelerator(draft)
                val requested = WizardOptions.requestedBackend(draft)
                when {
                    report == null -> "Load this host's training capabilities first."
                    // The null report check comes first, so resolveBackend is only called on a
                    // loaded report. When no backend resolves for the requested id and the
                    // accelerator requirement, the report itself supplies the message.
                    report.resolveBackend(requested, requireAccel) == null ->
                        report.backendUnavailableReason(requireAccel, requested)
                    else -> null
                }
            }
            // An unrecognised source string gets the same message as an unset one. For a known
            // source, only that source's own field is checked, and blank text counts as missing.
            WizardStep.BASE_MODEL -> when (draft[SpecLenses.BASE_SOURCE]) {
                null -> "Choose a base model."
                "registry" -> if (draft[SpecLenses.BASE_ID].isNullOrBlank()) "Choose a model from the registry." else null
                "hf" -> if (draft[SpecLenses.BASE_REPO].isNullOrBlank()) "Enter a Hugging Face repo (owner/name)." else null
                "path" -> if (draft[SpecLenses.BASE_PATH].isNullOrBlank()) "Choose the model folder on the training host." else null
                else -> "Choose a base model."
            }
            // Format is checked before training data, so when both are unset only the format
            // message is shown.
            WizardStep.DATASET -> when {
                draft[SpecLenses.DATASET_FORMAT] == null -> "Choose the dataset format."
                draft[SpecLenses.DATASET_TRAIN] == null -> "Choose the training data."
                else -> null
            }
            // Once both are selected, the selected objective's reason wins, then the selected
            // adapter's reason, verbatim.
            WizardStep.METHOD -> {
                val objective = draft[SpecLenses.OBJECTIVE]
                val adapter = draft[SpecLenses.ADAPTER]
                // If the selected value matches no listed option, or its option has a null reason,
                // the step passes. The possibly null report is passed straight to WizardOptions.
                when {
                    objective == null -> "Choose an objective."
                    adapter == null -> "Choose an adapter."
                    else ->
                        WizardOptions.objectives(draft, report).firstOrNull { it.value == objective }?.reason
                            ?: WizardOptions.adapters(draft, report, null).firstOrNull { it.value == adapter }?.reason
                }
            }
            WizardStep.SETTINGS -> null
            // A kept artifact whose option is disabled blocks the step with that option's reason.
            WizardStep.OUTPUT -> {
                if (TrainingWizardReducer.effectiveArtifacts(draft).isEmpty()) {
                    "Keep at least one artifact."
                } else {
                    // The first disabled option in WizardOptions.artifacts order that is also kept
                    // supplies the reason. If every kept artifact's option is enabled, the result
                    // is null and the step passes.
                    WizardOptions.artifacts(draft, report)
                        .firstOrNull { !it.enabled && TrainingWizardReducer.effectiveArtifacts(draft).contains(it.value) }
                        ?.reason
                }
            }
            WizardStep.REVIEW -> null
        }
        return StepGate(reason)
    }
}
