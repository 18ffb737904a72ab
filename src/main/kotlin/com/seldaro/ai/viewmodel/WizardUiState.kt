package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.JsonPointer
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * Everything the wizard screen renders from.
 */
data class WizardUiState(
    /** The spec being edited. */
    val draft: TrainingSpecDraft,
    val step: WizardStep,
    /** The training host. */
    val host: TrainingHost,

    val capabilities: Loadable<CapabilityReport> = Loadable.Idle,

    val setup: SetupProgress? = null,

    val hub: HubLookupState = HubLookupState.Idle,
    val models: Loadable<List<LocalModelRecord>> = Loadable.Idle,
    val datasets: Loadable<List<DatasetInfo>> = Loadable.Idle,
    val upload: UploadProgress? = null,

    /** Report of the dataset the spec points at. */
    val inspection: Loadable<DatasetReport> = Loadable.Idle,

    val validation: Loadable<ValidationReport> = Loadable.Idle,
    /** The canonical spec the last validation was run against. [currentValidation] is non-null
     *  only while this still equals [canonicalJson]. */
    val validatedCanonical: String? = null,
    /** Whether the user acknowledged the warnings. */
    val warningsAcknowledged: Boolean = false,

    val starting: Boolean = false,
    val started: StartResult? = null,

    /** The structured failure shown for the whole screen. */
    val error: JobFailure? = null,
    /** Open host issues, keyed by spec path. */
    val openIssues: List<SpecIssue> = emptyList(),
    /** One-shot confirmation message. */
    val notice: String? = null,

    /**
     * When non-null, the wizard is pre-seeded for re-training a model.
     */
    val retrain: RetrainContext? = null,

    /**
     * The data option currently being composed.
     */
    val composing: RetrainDataOption? = null,

    /**
     * The data option that has been composed.
     */
    val composed: RetrainDataOption? = null,

    /**
     * Whether the output settings are still pending their defaults.
     */
    val outputDefaultsPending: Boolean = false,
) {
    /**
     * Null until capabilities have loaded, so gate is computed without a report before then.
     */
    val report: CapabilityReport? get() = capabilities.valueOrNull

    /** Issues found by validating the draft locally. */
    val localIssues: List<SpecIssue> by lazy { draft.validate().issues }

    /**
     * Locally-known issues plus the host verdict, deduplicated by path and code.
     */
    val issues: List<SpecIssue>
        get() = (localIssues + (currentValidation?.issues ?: emptyList()))
            .distinctBy { it.path to it.code }

    /** Canonical JSON of the draft. */
    val canonicalJson: String by lazy { draft.canonicalJson() }

    /** Hash of the draft spec. */
    val specHash: String by lazy { draft.specHash() }

    /**
     * The host verdict, but only if it is for the current spec.
     */
    val currentValidation: ValidationReport?
        get() = validation.valueOrNull?.takeIf { validatedCanonical == canonicalJson }

    /** What the current step is waiting on, and whether it is open. */
    val gate: StepGate get() = WizardGates.gate(step, draft, report)

    /**
     * Why Start is blocked right now, or null if it is not.
     */
    val startBlockedReason: String?
        get() {
            // Checks run in a fixed order and the first hit wins: local errors, host failure,
            // stale or missing verdict, host errors, then unacknowledged warnings.
            val local = localIssues
            // Only errors block here; local warnings wait until the host verdict is current.
            val localError = local.firstOrNull { it.isError }
            if (localError != null) {
                return "Fix ${JsonPointer.display(localError.path)}: ${localError.message}"
            }
            // Checked before the staleness test, so a failed validation blocks Start even when it
            // ran against an earlier spec.
            if (validation is Loadable.Failed) {
                return "The training host could not validate this spec — see the error above."
            }
            // Null whenever the draft changed after the last validation, since the host verdict is
            // kept only while validatedCanonical equals canonicalJson.
            val current = currentValidation
                ?: return "Waiting for the training host to validate this spec."
            val hostError = current.issues.firstOrNull { it.isError }
            if (hostError != null) {
                return "The host refused ${JsonPointer.display(hostError.path)}: ${hostError.message}"
            }
            // Warnings from either source count, and a single acknowledgement covers all of them.
            val hasWarnings = (local + current.issues).any { it.severity == IssueSeverity.WARNING }
            if (hasWarnings && !warningsAcknowledged) {
                return "Acknowledge the warnings above to start."
            }
            // Null only when there are no errors, the verdict matches the current spec, and any
            // warnings are acknowledged.
            return null
        }
}
